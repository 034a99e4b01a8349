/*
 * Draws a circular gauge for a SpeedometerCircleWidget by passing the motor speed, the widget's
 * max speed, its unit and its colorize flag to SpeedometerGauge, while its settings come from the
 * WidgetRenderer default.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.SpeedometerCircleWidget

object SpeedometerCircleWidgetRenderer : WidgetRenderer<SpeedometerCircleWidget> {

    @Composable
    override fun RenderSettings(
        widget: SpeedometerCircleWidget,
        onWidgetChange: (SpeedometerCircleWidget) -> Unit
    ) {
        // This only calls the interface default, so it behaves the same as not overriding at all.
        super.RenderSettings(widget, onWidgetChange)
    }

    @Composable
    override fun Render(
        widget: SpeedometerCircleWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        SpeedometerGauge(
            speed = motorUiState.speed,
            maxSpeed = widget.maxSpeed,
            units = widget.displayUnit,
            colorizeText = widget.colorizeText
        )
    }
}

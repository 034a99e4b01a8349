/*
 * Shows speed and power on one circular gauge. Render passes motor speed and watts to
 * CircularGaugeAndValueDisplay, with a fixed 60 kmh speed scale and a watt scale that can grow.
 * The settings screen is the default from WidgetRenderer.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.CircularSpeedAndWattsWidget
import com.sybevo.bafflingvision.widgets.ui.CircularGaugeAndValueDisplay
import kotlin.math.roundToInt

object CircularSpeedAndWattsWidgetRenderer : WidgetRenderer<CircularSpeedAndWattsWidget> {
    /**
     * The watt scale is the larger of the widget's maxWatts and the rounded recorded peak, so with
     * a maxWatts of 250 and a peak of 305.4 it becomes 305.
     */
    @Composable
    override fun Render(
        widget: CircularSpeedAndWattsWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The main arc and the number in the middle show speed; the ring on the right shows watts.
        CircularGaugeAndValueDisplay(
            primaryValue = motorUiState.speed,
            maxPrimaryValue = 60,
            primarySuffix = "kmh",
            secondaryValue = motorUiState.watts,
            maxSecondaryValue = maxOf(widget.maxWatts, motorUiState.maxWatts.roundToInt()),
            secondarySuffix = "W"
        )
    }

    @Composable
    override fun RenderSettings(
        widget: CircularSpeedAndWattsWidget,
        onWidgetChange: (CircularSpeedAndWattsWidget) -> Unit
    ) {
        // Only the default settings UI from WidgetRenderer is used, so this widget adds no options
        // of its own.
        super.RenderSettings(widget, onWidgetChange)
    }
}

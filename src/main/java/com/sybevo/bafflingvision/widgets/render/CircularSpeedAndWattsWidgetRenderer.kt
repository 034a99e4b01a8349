package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.CircularSpeedAndWattsWidget
import com.sybevo.bafflingvision.widgets.ui.CircularGaugeAndValueDisplay
import kotlin.math.roundToInt

object CircularSpeedAndWattsWidgetRenderer : WidgetRenderer<CircularSpeedAndWattsWidget> {
    @Composable
    override fun Render(
        widget: CircularSpeedAndWattsWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The gauge sweep shows speed, while the number in the middle shows watts.
        CircularGaugeAndValueDisplay(
            sweepAngleValuePercentage = motorUiState.speed,
            sweepAngleMax = 60,
            sweepAngleValueLabel = "kmh",
            valueDisplay = motorUiState.watts,
            gaugePercentageMax = maxOf(widget.maxWatts, motorUiState.maxWatts.roundToInt()),
            valueDisplaySuffix = "W"
        )
    }

    @Composable
    override fun RenderSettings(
        widget: CircularSpeedAndWattsWidget,
        onWidgetChange: (CircularSpeedAndWattsWidget) -> Unit
    ) {
        // This widget has no settings of its own, so the shared default is shown.
        super.RenderSettings(widget, onWidgetChange)
    }
}

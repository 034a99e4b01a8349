/*
 * Connects the ride recording widget to the recording state and to the start, pause and stop
 * callbacks held in widgetableFunctions. Motor and auxiliary state are not read here, so the
 * display depends only on rideRecordingState.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.RideRecordingWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayRideRecordingWidget

object RideRecordingWidgetRenderer : WidgetRenderer<RideRecordingWidget> {
    @Composable
    override fun Render(
        widget: RideRecordingWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The callbacks are passed through unchanged, so what each button does is set by whoever
        // builds WidgetableFunctions.
        DisplayRideRecordingWidget(
            rideRecordingState = widgetableFunctions.rideRecordingState,
            onStartClick = widgetableFunctions.onRideRecordingStart,
            onPauseClick = widgetableFunctions.onRideRecordingPause,
            onStopClick = widgetableFunctions.onRideRecordingStop
        )
    }
}

@file:JvmName("CircularSpeedAndWattsWidgetRendererKt")

package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.widgets.model.CircularSpeedAndWattsWidget

@Composable
private fun CircularSpeedAndWattsWidgetPreview() {
    BafflingVisionTheme(true) {
        // Speeds are given in km/h divided by 3.6, so 13 km/h becomes about 3.61. The battery
        // level is a fraction, so .6925 means 69.25%.
        CircularSpeedAndWattsWidget(
            state = MotorUiState(
                averageSpeed = 13.0 / 3.6,
                maxSpeed = 42.0 / 3.6,
                averageWatts = 150.0,
                watts = 122,
                maxWatts = 305.0,
                voltage = 4200,
                distance = 8242,
                distanceGoal = 60000.0,
                batteryPercentage = .6925f
            )
        )
    }
}

@Composable
private fun CircularSpeedAndWattsWidgetZeroPreview() {
    BafflingVisionTheme(true) {
        // Same state as the other preview except watts is 0, to show how the display looks at
        // zero.
        CircularSpeedAndWattsWidget(
            state = MotorUiState(
                averageSpeed = 13.0 / 3.6,
                maxSpeed = 42.0 / 3.6,
                averageWatts = 150.0,
                watts = 0,
                maxWatts = 305.0,
                voltage = 4200,
                distance = 8242,
                distanceGoal = 60000.0,
                batteryPercentage = .6925f
            )
        )
    }
}

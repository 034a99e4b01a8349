/*
 * Renders CircularSpeedAndWattsWidget with fixed sample motor data inside BafflingVisionTheme.
 * Both functions use the same values, except that one sets watts to zero to show the empty watt
 * ring. The JvmName sets the name of the generated file class.
 */
@file:JvmName("CircularSpeedAndWattsWidgetRendererKt")

package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.CircularSpeedAndWattsWidget

/**
 * Sample with 122 W against a recorded peak of 305 W.
 */
@Composable
private fun CircularSpeedAndWattsWidgetPreview() {
    // The theme is given true for its flag. Each sample uses default widget, auxiliary state and
    // functions objects.
    BafflingVisionTheme(true) {
        // Speeds are given in km/h divided by 3.6, so 13 km/h becomes about 3.61.
        CircularSpeedAndWattsWidgetRenderer.Render(
            widget = CircularSpeedAndWattsWidget(),
            motorUiState = MotorUiState(
                avgSpeed = 13.0 / 3.6,
                maxSpeed = 42.0 / 3.6,
                watts = 122.0,
                maxWatts = 305.0,
                batteryVoltageMilliVolts = 4200,
                tripDistance = 8242.0,
                battery = 69
            ),
            auxiliaryUiState = AuxiliaryUiState(),
            widgetableFunctions = WidgetableFunctions()
        )
    }
}

/**
 * Same inputs as the sample above except watts = 0.0, which shows the gauge with no power.
 */
@Composable
private fun CircularSpeedAndWattsWidgetZeroPreview() {
    BafflingVisionTheme(true) {
        // The watt scale is still the larger of the default maxWatts and 305, even though the
        // current value is zero.
        CircularSpeedAndWattsWidgetRenderer.Render(
            widget = CircularSpeedAndWattsWidget(),
            motorUiState = MotorUiState(
                avgSpeed = 13.0 / 3.6,
                maxSpeed = 42.0 / 3.6,
                watts = 0.0,
                maxWatts = 305.0,
                batteryVoltageMilliVolts = 4200,
                tripDistance = 8242.0,
                battery = 69
            ),
            auxiliaryUiState = AuxiliaryUiState(),
            widgetableFunctions = WidgetableFunctions()
        )
    }
}

/*
 * Renders the error indicator widget from the motor and auxiliary UI states.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable

import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.ErrorWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayErrorWidget

object ErrorWidgetRenderer : WidgetRenderer<ErrorWidget> {
    @Composable
    override fun Render(
        widget: ErrorWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        // Any non-null fault code, zero included, or an auxiliary connection error turns the
        // indicator on; it is off only when both are clear.
        val error = motorUiState.faultCode != null || auxiliaryUiState.connectionError
        DisplayErrorWidget(hasError = error)
    }
}

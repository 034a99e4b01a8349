/*
 * Turns an assist-down widget into a clickable display, and sends each click to the onAssistDown
 * callback of the WidgetableFunctions supplied at render time.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.AssistDownWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayAssistDownWidget

/**
 * One stateless object renders every AssistDownWidget, because nothing is kept between calls.
 */
object AssistDownWidgetRenderer : WidgetRenderer<AssistDownWidget> {
    // inherits default RenderSettings

    @Composable
    override fun Render(widget: AssistDownWidget,
                        motorUiState: MotorUiState,
                        auxiliaryUiState: AuxiliaryUiState,
                        widgetableFunctions: WidgetableFunctions
    ) {
        // The lambda delays the call, so onAssistDown runs only when the user clicks, not during
        // composition or recomposition.
        DisplayAssistDownWidget(
            onClick = { widgetableFunctions.onAssistDown() }
        )
    }
}

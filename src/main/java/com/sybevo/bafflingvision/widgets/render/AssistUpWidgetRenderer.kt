/*
 * Turns an assist-up widget into a clickable display, and sends each click to the onAssistUp
 * callback of the WidgetableFunctions supplied at render time.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.AssistUpWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayAssistUpWidget

/**
 * This object mirrors the assist-down renderer and holds no state between renders.
 */
object AssistUpWidgetRenderer : WidgetRenderer<AssistUpWidget> {
    // inherits default RenderSettings

    @Composable
    override fun Render(widget: AssistUpWidget,
                        motorUiState: MotorUiState,
                        auxiliaryUiState: AuxiliaryUiState,
                        widgetableFunctions: WidgetableFunctions
    ) {
        // Wrapping the call in a lambda means onAssistUp fires only on a click, never just because
        // the widget is composed.
        DisplayAssistUpWidget(
            onClick = { widgetableFunctions.onAssistUp() }
        )
    }
}

/*
 * Shows the motor's current assist level in a display widget, reading the value from MotorUiState
 * each time the caller composes it.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.AssistLevelWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayAssistLevelWidget

/**
 * This renderer has no click handler, unlike the assist up and down renderers; it only reads
 * state.
 */
object AssistLevelWidgetRenderer : WidgetRenderer<AssistLevelWidget> {
    // inherits default RenderSettings

    @Composable
    override fun Render(widget: AssistLevelWidget,
                        motorUiState: MotorUiState,
                        auxiliaryUiState: AuxiliaryUiState,
                        widgetableFunctions: WidgetableFunctions
    ) {
        // The level is read when Render runs, so the display follows each new MotorUiState that
        // triggers recomposition.
        DisplayAssistLevelWidget(
            assistLevel = motorUiState.assistLevel,
        )
    }
}

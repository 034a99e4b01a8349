/*
 * Renders the walk mode widget from live motor state; it has no settings of its own, so the
 * interface's empty RenderSettings applies.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.WalkModeWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayWalkModeWidget

object WalkModeWidgetRenderer : WidgetRenderer<WalkModeWidget> {


    @Composable
    override fun Render(
        widget: WalkModeWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        // The active flag comes from motorUiState and the toggle handler from widgetableFunctions,
        // not from the widget object.
        DisplayWalkModeWidget(
            motorUiState.isWalkModeActive,
            widgetableFunctions.onWalkMode
        )
    }
}

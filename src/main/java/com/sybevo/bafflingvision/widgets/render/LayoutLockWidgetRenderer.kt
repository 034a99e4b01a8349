/*
 * Shows the dashboard's layout-lock control, passing the lock state and the toggle callback from
 * WidgetableFunctions straight through; the widget's own fields and the motor and auxiliary state
 * are never read.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.LayoutLockWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayLayoutLockWidget

object LayoutLockWidgetRenderer : WidgetRenderer<LayoutLockWidget> {
    @Composable
    override fun Render(
        widget: LayoutLockWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        DisplayLayoutLockWidget(
            locked = widgetableFunctions.layoutLocked,
            onLockChange = widgetableFunctions.onLayoutLockToggle
        )
    }
}

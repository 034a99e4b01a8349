/*
 * Shows whether eco mode is on and hands the widget the shared toggle callback from
 * widgetableFunctions. The widget keeps no mode of its own, so what it shows always follows
 * motorUiState.isEcoMode.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.RideModeWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayRideModeWidget

object RideModeWidgetRenderer : WidgetRenderer<RideModeWidget> {
    @Composable
    override fun Render(
        widget: RideModeWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        DisplayRideModeWidget(
            isEco = motorUiState.isEcoMode,
            onRideModeToggle = widgetableFunctions.onRideModeToggle
        )
    }
}

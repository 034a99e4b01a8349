/*
 * Contract that each dashboard widget type implements to draw itself from widget data, motor and
 * auxiliary state, and callbacks.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.DashboardWidget

/**
 * T ties a renderer to one DashboardWidget subtype, so Render and RenderSettings take and pass
 * back that type.
 */
interface WidgetRenderer<T : DashboardWidget> {

    @Composable
    fun Render(
        widget: T,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    )

    @Composable
    fun RenderSettings(widget: T, onWidgetChange: (T) -> Unit) {
        // Widgets without settings show nothing here.
    }
}

/*
 * Copies a widget's stored x, y, width and height into four Dp states, reading each stored number
 * as dp, so a widget with x = 40 starts at 40.dp.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.widgets.model.DashboardWidget

internal class WidgetOffsetInitializer(
    private val widget: DashboardWidget,
    private val offsetX: MutableState<Dp>,
    private val offsetY: MutableState<Dp>,
    private val width: MutableState<Dp>,
    private val height: MutableState<Dp>,
) {
    fun initialize() {
        offsetX.value = widget.x.dp
        offsetY.value = widget.y.dp
        width.value = widget.width.dp
        height.value = widget.height.dp
    }
}

/*
 * Copies a widget config's stored position and size into the mutable dp states, reading each
 * stored number directly as dp.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.widgets.model.DashboardWidget

private fun syncWidgetLayout(
  config: DashboardWidget,
  offsetX: MutableState<Dp>,
  offsetY: MutableState<Dp>,
  widthState: MutableState<Dp>,
  heightState: MutableState<Dp>
) {
  offsetX.value = config.x.dp
  offsetY.value = config.y.dp
  widthState.value = config.width.dp
  heightState.value = config.height.dp
}

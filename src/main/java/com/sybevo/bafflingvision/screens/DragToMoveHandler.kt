/*
 * Builds a drag handler that shifts a widget's offset states live during a drag, then reports the
 * widget id with the final offsets when the drag ends.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.widgets.model.DashboardWidget

private fun dragToMoveHandler(
  onWidgetMove: (String, Dp, Dp) -> Unit,
  config: DashboardWidget,
  offsetX: MutableState<Dp>,
  offsetY: MutableState<Dp>,
  density: Float
): PointerInputEventHandler =
  PointerInputEventHandler {
    // Drag amounts arrive in pixels, and dividing by density gives dp, e.g. 30 px at density 3
    // adds 10 dp.
    detectDragGestures(
      onDragEnd = { onWidgetMove(config.id, offsetX.value, offsetY.value) },
      onDrag = { change, dragAmount ->
        change.consume()
        offsetX.value += (dragAmount.x / density).dp
        offsetY.value += (dragAmount.y / density).dp
      }
    )
  }

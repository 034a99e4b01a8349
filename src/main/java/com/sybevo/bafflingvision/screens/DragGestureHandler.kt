/*
 * Moves one widget as it is dragged, keeping its live offset in two Dp states and writing the
 * final position to the view model only when the drag ends.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.widgets.model.DashboardWidget

internal class DragGestureHandler(
    private val widgetsViewModel: EditableDashboardViewModel,
    private val widget: DashboardWidget,
    private val offsetX: MutableState<Dp>,
    private val offsetY: MutableState<Dp>,
    private val density: Float,
) {
    /**
     * Drag deltas arrive in pixels, and dividing by density turns them into dp, so with density
     * 2.0 a 10 px move shifts the offset by 5 dp; consuming each change stops other handlers from
     * also acting on it.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDragEnd = {
                widgetsViewModel.updateWidgetPosition(widget.id, offsetX.value, offsetY.value)
            },
            onDrag = { change, dragAmount ->
                change.consume()
                offsetX.value = offsetX.value + (dragAmount.x / density).dp
                offsetY.value = offsetY.value + (dragAmount.y / density).dp
            },
        )
    }
}

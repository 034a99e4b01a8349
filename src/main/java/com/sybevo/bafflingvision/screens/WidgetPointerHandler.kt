/*
 * Selects a widget as soon as a pointer goes down on it, once for each gesture.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.widgets.model.DashboardWidget

internal class WidgetPointerHandler(
    private val widgetsViewModel: EditableDashboardViewModel,
    private val widget: DashboardWidget,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            // Listening in the Initial pass, with requireUnconsumed set to false, means the down
            // is seen before descendant handlers get it, even if it was already consumed;
            // selection does not wait for the pointer to lift.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            widgetsViewModel.setSelectedWidgetId(widget.id)
        }
    }
}

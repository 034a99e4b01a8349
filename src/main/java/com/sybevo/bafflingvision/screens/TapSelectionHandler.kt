/*
 * Clears the widget selection on any tap in the area this handler is attached to, by setting the
 * selected widget id to null.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class TapSelectionHandler(private val widgetsViewModel: EditableDashboardViewModel) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = {
                widgetsViewModel.setSelectedWidgetId(null)
            },
        )
    }
}

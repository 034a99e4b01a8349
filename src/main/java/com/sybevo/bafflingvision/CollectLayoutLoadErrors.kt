/*
 * Collects the view model's layout load errors and shows a fixed snackbar message for each one.
 * Because showSnackbar suspends until the snackbar is dismissed, each later error waits for the
 * previous message to finish.
 */
package com.sybevo.bafflingvision

import androidx.compose.material3.SnackbarHostState
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal suspend fun collectLayoutLoadErrors(
    editableDashboardViewModel: EditableDashboardViewModel,
    layoutErrorSnackbar: SnackbarHostState,
) {
    editableDashboardViewModel.layoutLoadError.collect {
        layoutErrorSnackbar.showSnackbar("Layout couldn't be loaded — using Default")
    }
}

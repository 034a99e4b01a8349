/*
 * Builds a no-argument callback that asks the view model to duplicate one captured layout and then
 * reports it through a snackbar launched in the given coroutine scope.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.material3.SnackbarHostState

import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import kotlinx.coroutines.CoroutineScope

internal class DuplicateAction(
    private val viewModel: LayoutSelectionViewModel,
    private val layout: LayoutMetadata,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : Function0<Unit> {
    override fun invoke() {
        viewModel.duplicate(layout.id)
        // No result from duplicate is checked before this runs, so the message is shown whenever
        // duplicate returns normally.
        layoutSelectionScreenReport(
            scope = scope,
            snackbarHostState = snackbarHostState,
            message = "Layout duplicated"
        )
    }
}

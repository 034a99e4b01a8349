/*
 * Wraps one layout as a suspending function that asks the view model to ensure that layout's
 * preview is loaded.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import kotlinx.coroutines.CoroutineScope

internal class EnsurePreviewLoaded(
    private val viewModel: LayoutSelectionViewModel,
    private val layout: LayoutMetadata
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until ensurePreviewLoaded returns for this id.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.ensurePreviewLoaded(layout.id)
    }
}

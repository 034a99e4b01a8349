/*
 * Wraps one archived layout as a suspending function that asks the view model to make sure that
 * layout's preview is loaded.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import kotlinx.coroutines.CoroutineScope

internal class EnsureArchivedPreviewLoaded(
    private val viewModel: LayoutSelectionViewModel,
    private val layout: LayoutMetadata
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until ensurePreviewLoaded returns for this layout id.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.ensurePreviewLoaded(layout.id)
    }
}

/*
 * Draws one cell of the archived-layouts grid from its index. It reads the layout's metadata and
 * thumbnail file, and starts a preview load when that file is absent. It then passes the cell the
 * preview, a selection flag and callbacks that write to the shared selection-mode and selected-ID
 * states.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

/**
 * Holds the screen's list and shared states so that any grid slot can be drawn from its index
 * alone. The index must lie within items, or items[index] throws.
 */
class ArchivedLayoutGridItem(
    private val items: List<LayoutMetadata>,
    private val viewModel: LayoutSelectionViewModel,
    private val archivedSelectionMode: MutableState<Boolean>,
    private val previewLayouts: State<Map<String, DashboardLayout>>,
    private val selectedArchivedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val meta = items[index]
        val thumb = viewModel.thumbnailFile(meta)
        // Keyed on meta.id, so the preview load starts once per missing thumbnail, not on every
        // recomposition.
        if (thumb == null || !thumb.exists()) {
            LaunchedEffect(meta.id, block = EnsureArchivedPreviewLoaded(viewModel, meta))
        }
        // Both State values are read during composition, so a change to the preview map or to the
        // selected IDs recomposes this cell. A layout with no loaded preview gives null.
        val previewLayout = previewLayouts.value[meta.id]
        val isSelected = meta.id in selectedArchivedIds.value
        ArchivedLayoutGridCell(
            meta = meta,
            thumbnailFile = thumb,
            previewLayout = previewLayout,
            backgroundImageFile = ArchivedBackgroundImageFileRef(viewModel),
            isSelected = isSelected,
            onToggleSelect = ArchivedSelectionToggle(meta, archivedSelectionMode, selectedArchivedIds),
            onShowDetails = ArchivedSelectionEnter(meta, archivedSelectionMode, selectedArchivedIds),
        )
    }
}

package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel
import kotlinx.coroutines.CoroutineScope

class LayoutGridItem(
    private val items: List<LayoutMetadata>,
    private val viewModel: LayoutSelectionViewModel,
    private val openInEditor: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val activeLayoutId: State<String?>,
    private val previewLayouts: State<Map<String, DashboardLayout>>,
    private val modeTarget: MutableState<LayoutMetadata?>,
    private val renameTarget: MutableState<LayoutMetadata?>,
    private val snackbarHostState: SnackbarHostState,
    private val archiveTarget: MutableState<LayoutMetadata?>,
    private val requestExport: (LayoutMetadata) -> Unit,
    private val setOrientation: (LayoutMetadata, LayoutOrientation) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val meta = items[index]
        val thumb = viewModel.thumbnailFile(meta)
        // Loading the live preview is keyed on meta.id. It runs once while the file is missing and
        // restarts if this slot shows another layout.
        if (thumb == null || !thumb.exists()) {
            LaunchedEffect(meta.id, block = EnsurePreviewLoaded(viewModel, meta))
        }
        // Only the layout whose id equals the active id is highlighted.
        val isActive = meta.id == activeLayoutId.value
        // The preview stays null until a preview for this id is present in the map.
        val previewLayout = previewLayouts.value[meta.id]
        // Clicks cannot suspend, so duplicate and move report in coroutineScope, and export first
        // asks the screen for a file. The other actions only set target states that the screen
        // reacts to.
        LayoutGridCell(
            meta = meta,
            thumbnailFile = thumb,
            previewLayout = previewLayout,
            backgroundImageFile = BackgroundImageFileRef(viewModel),
            isActive = isActive,
            onChooseMode = SetModeTargetAction(meta, modeTarget),
            onOpenInEditor = OpenInEditorAction(openInEditor, meta),
            onRename = SetRenameTargetAction(meta, renameTarget),
            onDuplicate = DuplicateAction(viewModel, meta, coroutineScope, snackbarHostState),
            onSetOrientation = { orientation -> setOrientation(meta, orientation) },
            // The first layout has no earlier place and the last no later one.
            onMoveEarlier = if (index > 0) ({ move(index, index - 1) }) else null,
            onMoveLater = if (index < items.lastIndex) ({ move(index, index + 1) }) else null,
            onExport = { requestExport(meta) },
            onArchive = SetArchiveTargetAction(meta, archiveTarget),
        )
    }

    /**
     * Moves the layout at [from] to [to] within the listed layouts; layouts not listed keep their
     * order after them.
     */
    private fun move(from: Int, to: Int) {
        val orderedIds = items.map { it.id }.toMutableList()
        orderedIds.add(to, orderedIds.removeAt(from))
        viewModel.reorder(orderedIds)
        layoutSelectionScreenReport(
            scope = coroutineScope,
            snackbarHostState = snackbarHostState,
            message = "Layout moved"
        )
    }
}

package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LayoutGridItem(
    private val items: List<LayoutMetadata>,
    private val viewModel: LayoutSelectionViewModel,
    private val canDelete: Boolean,
    private val openInEditor: (LayoutMetadata) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val activeLayoutId: State<String?>,
    private val previewLayouts: State<Map<String, DashboardLayout>>,
    private val modeTarget: MutableState<LayoutMetadata?>,
    private val renameTarget: MutableState<LayoutMetadata?>,
    private val snackbarHostState: SnackbarHostState,
    private val archiveTarget: MutableState<LayoutMetadata?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val meta = items[index]
        val thumb = viewModel.thumbnailFile(meta)
        // Generation is keyed on meta.id. It runs once while the file is missing and restarts if
        // this slot shows another layout.
        if (thumb == null || !thumb.exists()) {
            LaunchedEffect(meta.id) {
                viewModel.generateThumbnail(meta)
            }
        }
        // Only the layout whose id equals the active id is highlighted.
        val isActive = meta.id == activeLayoutId.value
        // The preview stays null until a preview for this id is present in the map.
        val previewLayout = previewLayouts.value[meta.id]
        // Clicks cannot suspend, so export is launched in coroutineScope. The other actions only
        // set target states that the screen reacts to.
        LayoutGridCell(
            meta = meta,
            thumbnailFile = thumb,
            previewLayout = previewLayout,
            previewModel = viewModel::previewModel,
            isActive = isActive,
            canDelete = canDelete,
            onDelete = { viewModel.deleteLayout(meta.id) },
            onModeScoped = { modeTarget.value = meta },
            onOpenInEditor = { openInEditor(meta) },
            onRename = { renameTarget.value = meta },
            onExport = { coroutineScope.launch { viewModel.exportLayout(meta, snackbarHostState) } },
            onArchive = { archiveTarget.value = meta },
        )
    }
}

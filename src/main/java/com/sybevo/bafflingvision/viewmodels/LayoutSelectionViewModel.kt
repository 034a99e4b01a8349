package com.sybevo.bafflingvision.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.layouts.filterLayoutsForMotorDataType
import com.sybevo.bafflingvision.layouts.orientationBucket
import com.sybevo.bafflingvision.motor.enums.MotorDataType
import com.sybevo.bafflingvision.motor.enums.dataType
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.preferences.UserPreferences
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the layout picker.
 */
class LayoutSelectionViewModel(
    private val layoutRepository: LayoutRepository,
    private val preferencesRepository: PreferencesRepositoryInterface
) : ViewModel() {

    /**
     * All layouts including archived. The picker partitions into active and
     * archived views via [layouts] + [archivedLayouts].
     */
    private val _layouts = MutableStateFlow<List<LayoutMetadata>>(emptyList())

    /** Lazy cache for live previews. */
    private val _previewLayouts = MutableStateFlow<Map<String, DashboardLayout>>(emptyMap())
    val previewLayouts: StateFlow<Map<String, DashboardLayout>> = _previewLayouts.asStateFlow()

    private val loadingPreviewIds = mutableSetOf<String>()
    private var refreshJob: Job? = null

    /** Currently active layout id from preferences, exposed for the picker UI. */
    val activeLayoutId: StateFlow<String> = preferencesRepository.userPreferences
        .map { it.activeLayoutId }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UserPreferences().activeLayoutId)

    /** Datatype derived from the selected motor type; layouts are filtered against this. */
    private val currentMotorDataType: Flow<MotorDataType> = preferencesRepository.userPreferences
        .map { it.motorType.dataType }
        .distinctUntilChanged()

    /**
     * Active (non-archived) layouts, filtered for the current motor data type.
     */
    val layouts: StateFlow<List<LayoutMetadata>> =
        combine(_layouts, currentMotorDataType, activeLayoutId) { all, dataType, activeId ->
            filterLayoutsForMotorDataType(
                layouts = all.filterNot { it.isArchived },
                currentDataType = dataType,
                activeLayoutId = activeId,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Archived layouts only. */
    val archivedLayouts: StateFlow<List<LayoutMetadata>> = _layouts
        .map { all -> all.filter { it.isArchived } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        refresh()
    }

    /**
     * Reload the layout list. If the persisted active id is no longer among
     * the active layouts, the first active layout becomes the active one.
     */
    fun refresh() {
        // A newer refresh replaces one still running, so an older listing never lands after it.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val all = layoutRepository.listLayouts(includeArchived = true)
            _layouts.value = all
            val activeList = all.filterNot { it.isArchived }
            // This reads the stored preference directly; activeLayoutId is WhileSubscribed and may
            // still hold the default when nothing collects it.
            val currentActive = preferencesRepository.userPreferences.first().activeLayoutId
            // With no active layouts the stored id is left unchanged, even if it points at an
            // archived or missing layout.
            if (activeList.isNotEmpty() && activeList.none { it.id == currentActive }) {
                preferencesRepository.setActiveLayoutId(activeList.first().id)
            }
        }
    }

    fun thumbnailFile(meta: LayoutMetadata): File? =
        meta.thumbnailFileName?.let(layoutRepository::backgroundImageFile)

    fun backgroundImageFile(fileName: String): File =
        layoutRepository.backgroundImageFile(fileName)

    /**
     * Lazy-load a layout's contents so previews can render.
     * No-op if the layout is already loaded or currently loading.
     */
    fun ensurePreviewLoaded(id: String) {
        // The set blocks a second load while the first is still running; containsKey alone only
        // covers loads that have finished. Both are touched only here and in the launched block,
        // on viewModelScope's main dispatcher.
        if (_previewLayouts.value.containsKey(id) || id in loadingPreviewIds) return
        loadingPreviewIds += id
        viewModelScope.launch {
            val layout = layoutRepository.loadLayout(id)
            // A new map is built so the StateFlow sees a different value and emits; changing the
            // map in place would not notify collectors.
            _previewLayouts.value = _previewLayouts.value + (id to layout)
            // The id is cleared only after the map holds it, so no call in between can start a
            // second load.
            loadingPreviewIds.remove(id)
        }
    }

    fun setActive(id: String) {
        viewModelScope.launch {
            preferencesRepository.setActiveLayoutId(id)
        }
    }

    fun createLayout(name: String, orientation: LayoutOrientation, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val motorType = preferencesRepository.userPreferences.first().motorType
            val meta = layoutRepository.createLayout(name, motorType.dataType, orientation)
            // Setting the new id before refresh stops refresh from resetting it to the first
            // active layout.
            preferencesRepository.setActiveLayoutId(meta.id)
            refresh()
            // refresh only launches a coroutine, so _layouts may not list the new layout yet when
            // onCreated runs.
            onCreated(meta.id)
        }
    }

    fun rename(id: String, newName: String) {
        viewModelScope.launch {
            layoutRepository.renameLayout(id, newName)
            refresh()
        }
    }

    /**
     * Persist an orientation change, reload the list and notify [onChanged].
     */
    fun setOrientation(
        id: String,
        orientation: LayoutOrientation,
        onChanged: (String, LayoutOrientation) -> Unit = { _, _ -> },
    ) {
        viewModelScope.launch {
            layoutRepository.setOrientation(id, orientation)
            refresh()
            // The callback may run before the reloaded list is published.
            onChanged(id, orientation)
        }
    }

    /**
     * Archive a layout, unless it is the only active one. Archiving the active
     * layout switches to the previous layout in the same orientation group, or
     * another active layout if there is none.
     */
    fun archive(id: String) {
        viewModelScope.launch {
            val activeLayouts = _layouts.value.filterNot { it.isArchived }
            // An unknown or already archived id does nothing.
            val layout = activeLayouts.firstOrNull { it.id == id } ?: return@launch
            // The last active layout is never archived.
            if (activeLayouts.size <= 1) return@launch

            val orientation = orientationBucket(layout.orientation)
            val sameOrientation = activeLayouts.filter { orientationBucket(it.orientation) == orientation }
            if (activeLayoutId.value == id) {
                // The replacement is the layout just before this one in its orientation group.
                // Example: for group [A, B, C], archiving B picks A. Archiving A gives index 0,
                // getOrNull(-1) is null, and the fallback picks B. The last fallback is any other
                // active layout.
                val index = sameOrientation.indexOfFirst { it.id == id }
                val replacement = sameOrientation.getOrNull(index - 1)
                    ?: sameOrientation.firstOrNull { it.id != id }
                    ?: activeLayouts.firstOrNull { it.id != id }
                // This runs before refresh. Otherwise refresh would see the archived id and switch
                // to the first active layout instead of this neighbour.
                replacement?.let { preferencesRepository.setActiveLayoutId(it.id) }
            }

            layoutRepository.archiveLayout(id)
            refresh()
        }
    }

    fun restore(ids: Collection<String>) {
        // An empty selection launches nothing and skips the reload.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // Layouts are restored one after another, with one reload at the end.
            ids.forEach { layoutRepository.restoreLayout(it) }
            refresh()
        }
    }

    /** Permanently deletes the given layouts. */
    fun permanentlyDelete(ids: Collection<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { layoutRepository.deleteLayout(it) }
            refresh()
        }
    }

    fun reorder(orderedIds: List<String>) {
        viewModelScope.launch {
            layoutRepository.reorderLayouts(orderedIds)
            refresh()
        }
    }

    /** Export a layout into [out]. Result callback receives success/failure. */
    fun exportLayout(id: String, out: OutputStream, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Any exception from export becomes false instead of propagating.
            val ok = runCatching { layoutRepository.exportLayout(id, out) }.isSuccess
            onResult(ok)
        }
    }

    /** Import a layout bundle. Result callback receives success/failure. */
    fun importLayout(source: InputStream, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = runCatching { layoutRepository.importLayout(source) }.isSuccess
            // A failed import leaves the list unchanged. Any exception is reported as false.
            if (ok) refresh()
            onResult(ok)
        }
    }

    /**
     * Clone a layout, then reload the list.
     */
    fun duplicate(id: String) {
        viewModelScope.launch {
            layoutRepository.duplicateLayout(id)
            refresh()
        }
    }

}

package com.sybevo.bafflingvision.viewmodels

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutBackgroundType
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.layouts.emptyLayoutPage
import com.sybevo.bafflingvision.layouts.normalized
import com.sybevo.bafflingvision.layouts.updatePage
import com.sybevo.bafflingvision.motor.enums.dataType
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.util.LoadingProperty
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.availableWidgetTypes
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.MapWidget
import com.sybevo.bafflingvision.widgets.model.RotatableWidget
import java.util.Collections
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class EditableDashboardViewModel(
    internal val layoutRepository: LayoutRepository,
    internal val preferencesRepository: PreferencesRepositoryInterface,
) : ViewModel() {
    /**
     * Stays Loading until the first layout arrives from the init collector.
     */
    internal val _activeLayout = MutableStateFlow<LoadingProperty<DashboardLayout>>(LoadingProperty.Loading)
    val activeLayout = _activeLayout.asStateFlow()
    internal val _currentPageIndex = MutableStateFlow(0)
    val currentPageIndex = _currentPageIndex.asStateFlow()
    val currentPage: StateFlow<LayoutPage?> = combine(_activeLayout, _currentPageIndex) { layoutState, pageIndex ->
        when (layoutState) {
            LoadingProperty.Loading -> null
            is LoadingProperty.Data -> layoutState.data.normalized().pageAt(pageIndex)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val widgets: StateFlow<LoadingProperty<List<DashboardWidget>>> =
        combine(_activeLayout, _currentPageIndex) { layoutState, pageIndex ->
            when (layoutState) {
                LoadingProperty.Loading -> LoadingProperty.Loading
                is LoadingProperty.Data -> LoadingProperty.Data(
                    layoutState.data.normalized().pageAt(pageIndex).widgets
                )
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, LoadingProperty.Loading)

    // The motor data type drives which widget types are offered; a map widget is offered only
    // while the current page doesn't already contain one.
    val availableWidgetTypes: StateFlow<List<WidgetType>> = combine(
        _activeLayout,
        _currentPageIndex,
        preferencesRepository.userPreferences
    ) { layoutState, pageIndex, prefs ->
        val layout = (layoutState as? LoadingProperty.Data)?.data?.normalized()
        // The loaded layout's motor data type wins. The preference is used before a layout is
        // loaded or when the layout has none.
        val dataType = layout?.motorDataType ?: prefs.motorType.dataType
        // Only the current page is checked, so other pages can each hold one map.
        val hasMap = layout?.pageAt(pageIndex)?.widgets?.any { it is MapWidget } == true
        availableWidgetTypes(dataType).filterNot { hasMap && it == WidgetType.MAP }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, WidgetType.entries)
    private val _widgetSettingsToShow = MutableStateFlow<DashboardWidget?>(null)
    val widgetSettingsToShow = _widgetSettingsToShow.asStateFlow()

    private val _snackbarPosition = MutableStateFlow(Offset.Zero)
    val snackbarPosition = _snackbarPosition.asStateFlow()

    internal val _selectedWidgetId = MutableStateFlow<String?>(null)
    val selectedWidgetId = _selectedWidgetId.asStateFlow()

    internal val _dirtyConfig = MutableStateFlow(false)
    val dirtyConfig: StateFlow<Boolean> = _dirtyConfig

    /**
     * The last-saved layout snapshot.
     */
    var savedLayout: DashboardLayout? = null
        private set

    /**
     * Emitted when the layout that got loaded has a different id than the persisted active layout id;
     * the active layout id is updated to the loaded layout's id before emitting.
     */
    internal val _layoutLoadError = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val layoutLoadError = _layoutLoadError.asSharedFlow()

    /**
     * Emits the reason when a page add/rename is rejected (empty or duplicate name) so the UI
     * can show a snackbar instead of silently refusing.
     */
    private val _pageNameError = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val pageNameError = _pageNameError.asSharedFlow()

    /**
     * Contract of this viewmodel is that a layout must be loaded before any operations, ensuring a user
     * must have an active layout.
     */
    init {
        viewModelScope.launch {
            preferencesRepository.userPreferences.map { preferences ->
                preferences.activeLayoutId
            }.distinctUntilChanged().flatMapLatest {
                // flatMapLatest cancels a load still running when a newer active id arrives. Each
                // result is paired with the id that requested it, so the collector can compare the
                // two.
                flow { emit(it to layoutRepository.loadLayout(it)) }
            }.collect { (activeLayoutId, loadedLayout) ->
                val normalizedLayout = loadedLayout.normalized()
                _activeLayout.value = LoadingProperty.Data(normalizedLayout)
                // Each load replaces the saved snapshot and resets the dirty flag, page and
                // selection, so edits from a previous layout never carry over.
                savedLayout = normalizedLayout
                _dirtyConfig.value = false
                _currentPageIndex.value = 0
                _selectedWidgetId.value = null
                // The repository returned a layout with a different id than requested. The
                // preference is pointed at the loaded layout's id and the UI is told through
                // layoutLoadError.
                if (normalizedLayout.id != activeLayoutId) {
                    preferencesRepository.setActiveLayoutId(normalizedLayout.id)
                    // layoutLoadError has no replay, so this signal is lost if nothing is
                    // collecting when it is emitted.
                    _layoutLoadError.emit(Unit)
                }
            }
        }
    }

    /**
     * Reloads the saved layout (or the active layout from the preferences), discarding unsaved changes.
     */
    fun resetLayout() {
        viewModelScope.launch {
            // Before the first load there is no snapshot, so the id comes from the stored
            // preferences.
            val activeLayoutId = savedLayout?.id ?: preferencesRepository.userPreferences.first().activeLayoutId
            val normalizedLayout = layoutRepository.loadLayout(activeLayoutId).normalized()
            _activeLayout.value = LoadingProperty.Data(normalizedLayout)
            savedLayout = normalizedLayout
            _dirtyConfig.value = false
            // The reloaded layout may have fewer pages than the one being edited, so the index is
            // clamped.
            _currentPageIndex.value = _currentPageIndex.value.coerceIn(0, normalizedLayout.pages.lastIndex)
            _selectedWidgetId.value = null
        }
    }

    fun setCurrentPageIndex(index: Int) {
        val currentLayout = (_activeLayout.value as? LoadingProperty.Data)?.data?.normalized() ?: return
        // Without this guard, coerceIn(0, -1) would throw on a layout with no pages.
        if (currentLayout.pages.isEmpty()) return
        val newIndex = index.coerceIn(0, currentLayout.pages.lastIndex)
        if (newIndex != _currentPageIndex.value) {
            _currentPageIndex.value = newIndex
            _selectedWidgetId.value = null
        }
    }

    /**
     * Adds a new empty page with the given name and focuses it. Returns false (and emits
     * [pageNameError]) if the name is blank or an existing page already uses it.
     */
    fun addPage(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            // tryEmit never suspends. With the buffer of one full, or with no collector, the
            // message is dropped.
            _pageNameError.tryEmit("Page name can't be empty")
            return false
        }
        // Names are compared ignoring case, so "Main" is rejected when "main" already exists.
        val duplicate = currentLayout().pages.any { it.name.equals(trimmed, ignoreCase = true) }
        if (duplicate) {
            _pageNameError.tryEmit("A page named \"$trimmed\" already exists")
            return false
        }
        val newPage = emptyLayoutPage(trimmed)
        updateLayout { layout -> layout.copy(pages = layout.pages + newPage) }
        // This is read after updateLayout so lastIndex already includes the new page, which keeps
        // the new page in focus.
        _currentPageIndex.value = currentLayout().pages.lastIndex
        _selectedWidgetId.value = null
        return true
    }

    /**
     * Deletes the current page — keeps the dashboard valid with at least one page, keeping the same
     * page index clamped to the remaining pages afterwards. Returns false when it is the only page.
     */
    fun removeCurrentPage(): Boolean {
        val layout = currentLayout()
        // At least one page must remain.
        if (layout.pages.size <= 1) return false
        val index = _currentPageIndex.value.coerceIn(0, layout.pages.lastIndex)
        val newPages = layout.pages.toMutableList().also { it.removeAt(index) }
        updateLayout { it.copy(pages = newPages) }
        // With pages [A, B, C], deleting index 2 moves focus to index 1 (B). Deleting index 0
        // stays at 0, which is now B.
        _currentPageIndex.value = index.coerceIn(0, newPages.lastIndex)
        _selectedWidgetId.value = null
        return true
    }

    /**
     * Renames the current page in place. Returns false (and emits [pageNameError]) if the new
     * name is blank or already used by another page.
     */
    fun renameCurrentPage(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            _pageNameError.tryEmit("Page name can't be empty")
            return false
        }
        val layout = currentLayout()
        val index = _currentPageIndex.value.coerceIn(0, layout.pages.lastIndex)
        val page = layout.pages[index]
        // The current page is excluded by id, so changing only its case passes this check. For
        // example, "main" can be renamed to "Main".
        val duplicate = layout.pages.any { it.id != page.id && it.name.equals(trimmed, ignoreCase = true) }
        if (duplicate) {
            _pageNameError.tryEmit("A page named \"$trimmed\" already exists")
            return false
        }
        // This comparison is case-sensitive, so a case-only change still goes through. An
        // identical name returns true without marking the layout dirty.
        if (page.name == trimmed) return true // no-op
        updateLayout { it.updatePage(index) { p -> p.copy(name = trimmed) } }
        return true
    }

    fun setSelectedWidgetId(id: String?) {
        _selectedWidgetId.value = id
    }

    fun updateSnackbarPosition(offset: Offset) {
        _snackbarPosition.value = offset
    }

    fun addWidget(widgetType: WidgetType) {
        // No widget is added here. The new widget only opens the settings and is inserted later by
        // upsertWidget.
        _widgetSettingsToShow.value = DashboardWidget.getNewWidgetByType(widgetType)
    }

    fun showWidgetSettings(widget: DashboardWidget) {
        _widgetSettingsToShow.value = widget
    }

    fun dismissWidgetSettings() {
        _widgetSettingsToShow.value = null
    }

    /**
     * In most situations, the layout state must be loaded in order to proceed with operations
     * @throws RuntimeException [currentLayout] was called before [activeLayout] was loaded
     */
    private fun currentLayout(): DashboardLayout = when (val layoutState = _activeLayout.value) {
        is LoadingProperty.Data -> layoutState.data.normalized()
        // Any edit made before the first load throws here.
        LoadingProperty.Loading -> throw RuntimeException("Layout needs to be loaded first")
    }

    private fun currentPageIndexClamped(): Int {
        val layout = currentLayout()
        // coerceIn throws when max < min. coerceAtLeast(0) keeps the range valid even when there
        // are no pages.
        return (_currentPageIndex.value).coerceIn(0, layout.pages.lastIndex.coerceAtLeast(0))
    }

    private fun currentWidgets(): List<DashboardWidget> = currentLayout().pageAt(currentPageIndexClamped()).widgets

    private fun updateLayout(transform: (DashboardLayout) -> DashboardLayout) {
        // Every edit goes through here. The dirty flag is raised even when the transform returns
        // an equal layout.
        _dirtyConfig.value = true
        // The result is normalized after every edit, so the flows and the saved snapshot always
        // hold normalized layouts.
        val updated = transform(currentLayout()).normalized()
        _activeLayout.value = LoadingProperty.Data(updated)
        // Keeps the index within range after an edit removes pages.
        _currentPageIndex.value = _currentPageIndex.value.coerceIn(0, updated.pages.lastIndex)
    }

    private fun setWidgets(newWidgets: List<DashboardWidget>) {
        val pageIndex = currentPageIndexClamped()
        updateLayout { it.updatePage(pageIndex) { page -> page.copy(widgets = newWidgets) } }
    }

    fun upsertWidget(widget: DashboardWidget) {
        val mutableWidgets = currentWidgets().toMutableList()
        val index = mutableWidgets.indexOfFirst { it.id == widget.id }
        // An existing id is replaced in place, keeping its draw order. A new widget is appended,
        // which draws it on top.
        if (index != -1) mutableWidgets[index] = widget
        else mutableWidgets.add(widget)
        setWidgets(mutableWidgets)
        // The upserted widget becomes the selection and the settings sheet closes.
        _selectedWidgetId.value = widget.id
        dismissWidgetSettings()
    }

    fun removeWidget(widget: DashboardWidget) {
        val mutableWidgets = currentWidgets().toMutableList()
        // The widget is removed by equality, not by id, and only the first equal entry goes.
        mutableWidgets.remove(widget)
        setWidgets(mutableWidgets)
    }

    /** Moves a widget one position forward in the ordered list (= draws it on top). */
    fun moveWidgetUp(widgetId: String) = moveWidget(widgetId, offset = 1)

    /** Moves a widget one position backward in the ordered list (= draws it below). */
    fun moveWidgetDown(widgetId: String) = moveWidget(widgetId, offset = -1)

    private fun moveWidget(widgetId: String, offset: Int) {
        val mutableWidgets = currentWidgets().toMutableList()
        val index = mutableWidgets.indexOfFirst { it.id == widgetId }
        if (index == -1) return
        val newIndex = index + offset
        // Moving past either end of the list is a no-op.
        if (newIndex !in mutableWidgets.indices) return
        // Adjacent swap. For example, [a, b, c] with moveWidgetUp(b) gives [a, c, b].
        Collections.swap(mutableWidgets, index, newIndex)
        setWidgets(mutableWidgets)
    }

    /** Updates a widget's position. */
    fun updateWidgetPosition(widgetId: String, newX: Dp, newY: Dp) {
        updateWidget(widgetId) { widget ->
            widget.withCommon(
                x = newX.value,
                y = newY.value,
            )
        }
    }

    /** Updates a widget's size. */
    fun updateWidgetSize(widgetId: String, newWidth: Dp, newHeight: Dp) {
        updateWidget(widgetId) { widget ->
            widget.withCommon(
                width = newWidth.value,
                height = newHeight.value,
            )
        }
    }

    /**
     * Updates a widget's position and persists it immediately.
     */
    fun persistWidgetPosition(widgetId: String, newX: Dp, newY: Dp) {
        updateWidgetPosition(widgetId = widgetId, newX = newX, newY = newY)
        // This saves the whole current layout, including any other unsaved edits.
        saveLayout()
    }

    /**
     * Companion to [persistWidgetPosition], but in order to update a widget's size.
     * */
    fun persistWidgetSize(widgetId: String, newWidth: Dp, newHeight: Dp) {
        updateWidgetSize(widgetId = widgetId, newWidth = newWidth, newHeight = newHeight)
        saveLayout()
    }

    /**
     * Rotates a widget by [deltaDegrees] (clockwise), normalized to [0, 360). Ignored for widget
     * types that aren't a [RotatableWidget].
     */
    fun rotateWidget(widgetId: String, deltaDegrees: Float) {
        updateWidget(widgetId) { widget ->
            if (widget is RotatableWidget) {
                // Kotlin's % keeps the sign of the dividend, so 360 is added before taking %
                // again. For example, 10 + (-30) = -20 becomes 340, and 350 + 20 = 370 becomes 10.
                val normalized = ((widget.rotationDegrees + deltaDegrees) % 360f + 360f) % 360f
                widget.withRotation(normalized)
            } else widget
        }
    }

    /**
     * Applies a transformation to the widget with the given id (if there's any, and returns early otherwise),
     * and replaces it with the updated widget.
     */
    private fun updateWidget(widgetId: String, transform: (DashboardWidget) -> DashboardWidget) {
        val mutableWidgets = currentWidgets().toMutableList()
        // An unknown id leaves the layout untouched and the dirty flag unchanged.
        val index = mutableWidgets.indexOfFirst { it.id == widgetId }.takeIf { it != -1 } ?: return
        mutableWidgets[index] = transform(mutableWidgets[index])
        setWidgets(mutableWidgets)
    }

    /**
     * Sets the [color] background to the current page of the layout being edited.
     */
    fun setBackgroundColor(color: Long?) {
        val pageIndex = currentPageIndexClamped()
        updateLayout { it.updatePage(pageIndex) { page -> page.copy(backgroundColor = color) } }
    }

    /** Sets the given file name as the new static background of the current page */
    fun setBackgroundImage(fileName: String?) {
        val pageIndex = currentPageIndexClamped()
        // Choosing an image always switches the page to a static background.
        updateLayout {
            it.updatePage(pageIndex) { page ->
                page.copy(backgroundImageFileName = fileName, backgroundType = LayoutBackgroundType.STATIC)
            }
        }
    }

    /**
     * Selects the background type. Map mode has no user image, so it drops any existing image
     * from the page.
     */
    fun setBackgroundType(type: LayoutBackgroundType) {
        val pageIndex = currentPageIndexClamped()
        updateLayout {
            it.updatePage(pageIndex) { page ->
                if (type == LayoutBackgroundType.GOOGLE_MAP) {
                    // Map mode has no user image, so the image is cleared. Other types keep it.
                    page.copy(backgroundImageFileName = null, backgroundType = type)
                } else {
                    page.copy(backgroundType = type)
                }
            }
        }
    }

    /** Sets the orientation of the layout being edited. */
    fun setOrientation(orientation: LayoutOrientation?) {
        updateLayout { it.copy(orientation = orientation) }
    }

    /**
     * Mirrors an orientation change that was already persisted: updates the in-memory layout and
     * the saved snapshot if the given id is the active layout's.
     */
    fun syncPersistedOrientation(id: String, orientation: LayoutOrientation?) {
        val layout = (_activeLayout.value as? LoadingProperty.Data)?.data ?: return
        if (layout.id != id) return
        // The saved snapshot takes the orientation too, so an orientation that is already persisted
        // is not shown as an unsaved change; unsaved edits stay out of it. The dirty flag is left
        // as it is.
        val updated = layout.copy(orientation = orientation).normalized()
        _activeLayout.value = LoadingProperty.Data(updated)
        savedLayout = savedLayout?.copy(orientation = orientation)?.normalized()
    }

    // Saves the current layout, optionally together with a thumbnail
    fun saveLayout(thumbnailPng: ByteArray? = null) {
        viewModelScope.launch {
            // currentLayout() is read when the coroutine runs. The repository's returned layout
            // becomes the saved snapshot, and the active layout unless an edit came in while the
            // save ran: that edit stays, with the saved thumbnail, and keeps the layout dirty.
            val layout = currentLayout()
            val saved = layoutRepository.saveLayout(layout, thumbnailPng)
            val current = currentLayout()
            val edited = current != layout
            _activeLayout.value = LoadingProperty.Data(if (edited) current.copy(thumbnailFileName = saved.thumbnailFileName) else saved)
            savedLayout = saved
            _dirtyConfig.value = edited
        }
    }
}

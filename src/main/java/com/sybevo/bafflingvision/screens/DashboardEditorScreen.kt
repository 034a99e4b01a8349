/*
 * Builds the dashboard editor. The screen composable collects the view model's flows into plain
 * values on each recomposition, keeps dialog and menu visibility in remembered local state, and
 * sends every edit back through EditableDashboardViewModel calls. The canvas draws widgets with
 * local offset and size states; gestures change these states at once, and a changed widget value
 * from the view model overwrites them. A graphics layer records the widgets on every draw and is
 * handed to ThumbnailSaver at save time. Back checks the dirty flag, so a screen with unsaved
 * edits offers save, discard or cancel before popping.
 */
package com.sybevo.bafflingvision.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlipToBack
import androidx.compose.material.icons.filled.FlipToFront
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sybevo.bafflingvision.layouts.LayoutBackgroundType
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.layouts.nextSuggestedPageName
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.getEditorDefaults
import com.sybevo.bafflingvision.ui.components.ColorPickerDialog
import com.sybevo.bafflingvision.ui.layout.GridBackground
import com.sybevo.bafflingvision.ui.layout.LayoutPageBackground
import com.sybevo.bafflingvision.util.LoadingProperty
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.RotatableWidget
import com.sybevo.bafflingvision.widgets.ui.AddWidgetDialog
import com.sybevo.bafflingvision.widgets.ui.DashboardWidgetCard
import com.sybevo.bafflingvision.widgets.ui.WidgetSettingsDialog
import kotlinx.coroutines.launch

/**
 * Tests find the editing surface by this tag, and a widget on it by [editorWidgetTag].
 */
const val EDITOR_CANVAS_TAG = "editor-canvas"
/**
 * The tag joins a fixed prefix to the raw id, so id "abc" gives "editor-widget-abc" and widgets
 * with distinct ids get distinct tags.
 */
fun editorWidgetTag(widgetId: String): String = "editor-widget-$widgetId"

/**
 * Floor for a widget's width and height while its resize handle is dragged; resize clamps each
 * dimension on its own.
 */
private val MIN_WIDGET_SIZE = 48.dp
/** Each rotate button turns a rotatable widget by this many degrees. */
private const val ROTATION_STEP_DEGREES = 15f

/** Which page-name dialog is open: adding a page or renaming the current one. */
private enum class PageNameMode { ADD, RENAME }

/**
 * The dashboard editor: pages, widgets and page backgrounds of the active layout, edited through
 * [editableDashboardViewModel] and drawn with the [editorDefaults] data instead of live motor
 * data. Nothing reaches storage until Save; leaving with unsaved changes asks to save or discard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardEditorScreen(
    editableDashboardViewModel: EditableDashboardViewModel,
    navController: NavController,
    layoutRepository: LayoutRepository,
    editorDefaults: MotorUiState,
) {
    val viewModel = editableDashboardViewModel
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Layout and widgets count only once they are LoadingProperty.Data. Before that, layout is
    // null, which disables Save, orientation, the menu and the add button, and widgets is an empty
    // list.
    val layout = (viewModel.activeLayout.collectAsState().value as? LoadingProperty.Data)?.data
    // Each flow is collected with collectAsState, so a new value from the view model recomposes
    // the screen with fresh snapshots.
    val currentPageIndex = viewModel.currentPageIndex.collectAsState().value
    val page = viewModel.currentPage.collectAsState().value
    val widgets = (viewModel.widgets.collectAsState().value as? LoadingProperty.Data)?.data.orEmpty()
    val availableWidgetTypes = viewModel.availableWidgetTypes.collectAsState().value
    val widgetSettingsToShow = viewModel.widgetSettingsToShow.collectAsState().value
    val selectedWidgetId = viewModel.selectedWidgetId.collectAsState().value
    // The dirty flag decides what Back does and whether Reset is enabled.
    val dirty = viewModel.dirtyConfig.collectAsState().value
    // The selected widget is looked up by id in the current widget list. An id that matches none
    // of them yields null, which hides the bottom bar.
    val selectedWidget = widgets.firstOrNull { it.id == selectedWidgetId }
    // Created once when the screen enters composition and kept across recompositions, so preview
    // widgets see a steady auxiliary state.
    val auxiliaryUiState = remember { AuxiliaryUiState.getEditorDefaults() }

    // Dialog and menu flags live here rather than in the view model, so they start closed each
    // time the screen enters composition.
    val showAddWidget = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showColorPicker = remember { mutableStateOf(false) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val pageNameDialog = remember { mutableStateOf<PageNameMode?>(null) }
    // Shared between the error collector, which writes the view model's refusal reason, and the
    // page name dialog, which shows that reason and clears it.
    val pageNameError = remember { mutableStateOf<String?>(null) }

    // Keyed on the view model, so collection starts once and restarts only when a different
    // instance is passed; it stops when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.pageNameError.collect(PageNameErrorCollector(context, pageNameError))
    }
    // Remembered per view model, so the tab click callback keeps a stable identity across
    // recompositions.
    val onPageSelected = remember(viewModel) { CurrentPageIndexSetter(viewModel) }

    // The widgets layer is recorded on every draw, so Save renders the canvas as last drawn.
    val thumbnailLayer = rememberGraphicsLayer()
    // MaterialTheme can be read only during composition, so the theme background is captured here.
    // The suspend save lambda uses it as the thumbnail fill when the page has no background
    // colour.
    val themeBackground = MaterialTheme.colorScheme.background
    // The thumbnail stands for the layout's primary page, so it is captured only while that page
    // is shown; a save from another page keeps the previous thumbnail.
    val saveLayout: suspend () -> Unit = {
        // The selection is cleared first, so its border and resize handle stay out of the
        // thumbnail; the saver waits for the frames that redraw without them.
        viewModel.setSelectedWidgetId(null)
        ThumbnailSaver(
            captureThumbnail = currentPageIndex == 0,
            widgetsViewModel = viewModel,
            thumbnailLayer = thumbnailLayer,
            thumbnailBackgroundColor = page?.backgroundColor?.let { Color(it.toInt()) } ?: themeBackground,
            backgroundImageFile = page?.backgroundImageFileName?.let(layoutRepository::backgroundImageFile),
            googleMapBackground = page?.backgroundType == LayoutBackgroundType.GOOGLE_MAP,
            hasWidgets = widgets.isNotEmpty(),
            activeLayout = layout,
        ).save()
    }
    // The top bar's back arrow pops at once when nothing is unsaved; otherwise it opens the leave
    // dialog instead.
    val leave: () -> Unit = {
        if (dirty) showLeaveDialog.value = true
        else navController.popBackStack()
    }
    // System back is intercepted only while dirty; otherwise the NavController handles it and the
    // editor pops without a prompt.
    BackHandler(enabled = dirty) { showLeaveDialog.value = true }

    // The picked image is copied into the layout's images before the page names it.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val layoutId = layout?.id ?: return@rememberLauncherForActivityResult
        // Without a loaded layout and current page there is nowhere to store the image, so the
        // pick is dropped; a null uri means the picker closed without a choice.
        val pageId = page?.id ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // If the resolver returns no stream, nothing is staged. Otherwise
            // stageBackgroundImage's result is passed to setBackgroundImage, so the page names the
            // staged copy rather than the picked uri.
            val source = context.contentResolver.openInputStream(uri) ?: return@launch
            viewModel.setBackgroundImage(layoutRepository.stageBackgroundImage(layoutId, pageId, source))
        }
    }

    // The top bar carries navigation, save and layout actions, the bottom bar appears only with a
    // selection, and the body stacks the page tabs above the canvas.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(layout?.name ?: "Editor") },
                navigationIcon = {
                    IconButton(onClick = { leave() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { saveLayout() } }, enabled = layout != null) {
                        // Save runs in the screen's coroutine scope, so leaving the screen
                        // mid-save cancels it.
                        Icon(Icons.Filled.Save, contentDescription = "Save")
                    }
                    IconButton(onClick = viewModel::resetLayout, enabled = dirty) {
                        // Reset is enabled only with unsaved changes and calls resetLayout
                        // directly, with no confirmation.
                        Icon(Icons.Filled.Restore, contentDescription = "Reset")
                    }
                    // Toggles between the two orientations; a layout without one becomes portrait.
                    IconButton(
                        onClick = {
                            viewModel.setOrientation(
                                if (layout?.orientation == LayoutOrientation.PORTRAIT) LayoutOrientation.LANDSCAPE
                                else LayoutOrientation.PORTRAIT,
                            )
                        },
                        enabled = layout != null,
                    ) {
                        Icon(Icons.Filled.ScreenRotation, contentDescription = "Orientation")
                    }
                    Box {
                        IconButton(onClick = { showMenu.value = true }, enabled = layout != null) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "More")
                        }
                        // Deleting is offered only with two or more pages; with no layout loaded
                        // the page count falls back to 0.
                        EditorMenu(
                            expanded = showMenu.value,
                            page = page,
                            canDeletePage = (layout?.pages?.size ?: 0) > 1,
                            onDismiss = { showMenu.value = false },
                            onAddPage = { pageNameDialog.value = PageNameMode.ADD },
                            onRenamePage = { pageNameDialog.value = PageNameMode.RENAME },
                            onDeletePage = { viewModel.removeCurrentPage() },
                            onBackgroundColor = { showColorPicker.value = true },
                            onBackgroundImage = {
                                imagePicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            onBackgroundType = viewModel::setBackgroundType,
                        )
                    }
                },
            )
        },
        bottomBar = {
            if (selectedWidget != null) {
                // Each callback captures the widget selected at this composition and passes it, or
                // its id, to the view model.
                SelectedWidgetBar(
                    widget = selectedWidget,
                    onSettings = { viewModel.showWidgetSettings(selectedWidget) },
                    onBringForward = { viewModel.moveWidgetUp(selectedWidget.id) },
                    onSendBack = { viewModel.moveWidgetDown(selectedWidget.id) },
                    onRotate = { delta -> viewModel.rotateWidget(selectedWidget.id, delta) },
                    onRemove = { viewModel.removeWidget(selectedWidget) },
                )
            }
        },
        floatingActionButton = {
            if (layout != null) {
                // The add button appears only once a layout has loaded.
                FloatingActionButton(onClick = { showAddWidget.value = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "Add widget")
                }
            }
        },
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // With no layout or no pages the tab row is left out and only the canvas is shown.
            val pages = layout?.pages.orEmpty()
            if (pages.isNotEmpty()) {
                // The isNotEmpty guard keeps lastIndex at 0 or more, as coerceIn needs. The clamp
                // maps an index past the end to the last tab: index 3 with two pages selects tab
                // 1.
                PrimaryScrollableTabRow(selectedTabIndex = currentPageIndex.coerceIn(0, pages.lastIndex)) {
                    pages.forEachIndexed { index, layoutPage ->
                        Tab(
                            selected = index == currentPageIndex,
                            onClick = { onPageSelected(index) },
                            text = { Text(layoutPage.name) },
                        )
                    }
                }
            }
            // The canvas gets editorDefaults as its motor state, so widgets preview fixed editor
            // values rather than live motor data.
            EditorCanvas(
                viewModel = viewModel,
                page = page,
                widgets = widgets,
                selectedWidgetId = selectedWidgetId,
                layoutRepository = layoutRepository,
                thumbnailLayer = thumbnailLayer,
                motorUiState = editorDefaults,
                auxiliaryUiState = auxiliaryUiState,
            )
        }
    }

    if (showAddWidget.value) {
        // Picking a type opens its settings; the widget joins the page when they are saved.
        AddWidgetDialog(
            availableWidgetTypes = availableWidgetTypes,
            onDismiss = { showAddWidget.value = false },
            onAddWidget = { type ->
                showAddWidget.value = false
                viewModel.addWidget(type)
            },
        )
    }
    // The settings dialog stays while the view model holds a widget to show. This screen never
    // clears that value itself; dismissing and saving are left to dismissWidgetSettings and
    // upsertWidget.
    widgetSettingsToShow?.let { widget ->
        WidgetSettingsDialog(
            widget = widget,
            onDismiss = viewModel::dismissWidgetSettings,
            onSave = viewModel::upsertWidget,
        )
    }
    // The picker closes before setBackgroundColor runs with the chosen colour; dismissing only
    // closes it.
    if (showColorPicker.value) {
        ColorPickerDialog(
            onColorSelected = { color ->
                showColorPicker.value = false
                viewModel.setBackgroundColor(color)
            },
            onDismiss = { showColorPicker.value = false },
        )
    }
    // The dialog is open while a mode is set. ADD prefills a name suggested from the existing page
    // names, and RENAME prefills the current page's name, which is empty when there is no page.
    pageNameDialog.value?.let { mode ->
        PageNameDialog(
            title = if (mode == PageNameMode.ADD) "Add page" else "Rename page",
            initialName = when (mode) {
                PageNameMode.ADD -> nextSuggestedPageName(layout?.pages.orEmpty().map { it.name })
                PageNameMode.RENAME -> page?.name.orEmpty()
            },
            error = pageNameError,
            onConfirm = { name ->
                // A refused name keeps the dialog open with the view model's reason under the field.
                val accepted = when (mode) {
                    PageNameMode.ADD -> viewModel.addPage(name)
                    PageNameMode.RENAME -> viewModel.renameCurrentPage(name)
                }
                if (accepted) pageNameDialog.value = null
            },
            onDismiss = { pageNameDialog.value = null },
        )
    }
    // Save-and-leave pops only after saveLayout returns, so navigation waits for the whole save.
    // Discard calls resetLayout before popping, and dismissing keeps the editor open.
    if (showLeaveDialog.value) {
        UnsavedChangesDialog(
            onSave = {
                showLeaveDialog.value = false
                scope.launch {
                    saveLayout()
                    navController.popBackStack()
                }
            },
            onDiscard = {
                showLeaveDialog.value = false
                viewModel.resetLayout()
                navController.popBackStack()
            },
            onDismiss = { showLeaveDialog.value = false },
        )
    }
}

/**
 * The page with its background and grid, and the page's widgets at their stored positions. A tap
 * on the empty canvas clears the selection; a touch on a widget selects it, a drag moves it and
 * its handle resizes it.
 */
@Composable
private fun EditorCanvas(
    viewModel: EditableDashboardViewModel,
    page: LayoutPage?,
    widgets: List<DashboardWidget>,
    selectedWidgetId: String?,
    layoutRepository: LayoutRepository,
    thumbnailLayer: GraphicsLayer,
    motorUiState: MotorUiState,
    auxiliaryUiState: AuxiliaryUiState,
) {
    // Remembered per view model, matching the pointerInput key below, so the tap handler is
    // recreated only for a new view model.
    val tapSelectionHandler = remember(viewModel) { TapSelectionHandler(viewModel) }
    // The canvas test tag and the tap handler sit on the outer page background modifier, around
    // both grid and widgets.
    LayoutPageBackground(
        page = page,
        layoutRepository = layoutRepository,
        modifier = Modifier
            .testTag(EDITOR_CANVAS_TAG)
            .pointerInput(viewModel) { tapSelectionHandler(this) },
        isEditor = true,
    ) {
        // The 16 dp inset applies to grid and widgets alike, so a widget stored at x = 0 sits 16
        // dp from the page edge.
        Box(modifier = Modifier.fillMaxSize().padding(all = 16.dp)) {
            // The grid is drawn outside the recorded box, so it stays out of the thumbnail layer.
            GridBackground()
            // Only the widgets go into the thumbnail layer; the thumbnail draws the page
            // background itself.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // Each draw first records the content into the layer and then draws the
                        // layer to the screen. The widgets appear only through this drawLayer
                        // call.
                        thumbnailLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(thumbnailLayer)
                    },
            ) {
                // Pixels per dp, used to turn pixel gesture deltas into dp; at density 2.5 a 50 px
                // drag is 20 dp.
                val density = LocalDensity.current.density
                // Keying each widget by id keeps its remembered states and handlers with it when
                // the list is reordered or a widget is removed.
                widgets.forEach { widget ->
                    key(widget.id) {
                        // Stored positions and sizes are taken as dp. These initial values apply
                        // only on the first composition for an id; later changes arrive through
                        // the effect below.
                        val offsetX = remember { mutableStateOf(widget.x.dp) }
                        val offsetY = remember { mutableStateOf(widget.y.dp) }
                        val width = remember { mutableStateOf(widget.width.dp) }
                        val height = remember { mutableStateOf(widget.height.dp) }
                        // A changed widget (moved, resized, reset) overwrites the local values.
                        LaunchedEffect(widget) {
                            WidgetOffsetInitializer(widget, offsetX, offsetY, width, height).initialize()
                        }
                        // Both handlers are created once per widget id and pointerInput is keyed
                        // on the id, so a changed widget value recreates neither of them.
                        val pointerHandler = remember(widget.id) { WidgetPointerHandler(viewModel, widget) }
                        val dragHandler = remember(widget.id) {
                            DragGestureHandler(viewModel, widget, offsetX, offsetY, density)
                        }
                        // Size and offset read the local states, so a drag or resize shows at once
                        // before the view model hears of it. The offset lambda reads its state
                        // during placement, so moving a widget relayouts without recomposing the
                        // card.
                        Box(
                            modifier = Modifier
                                .size(width = width.value, height = height.value)
                                .offset {
                                    // roundToPx converts dp to whole pixels at the current
                                    // density: 10.3 dp at density 2 is 20.6 px, placed at 21.
                                    IntOffset(x = offsetX.value.roundToPx(), y = offsetY.value.roundToPx())
                                }
                                .testTag(editorWidgetTag(widget.id))
                                .pointerInput(widget.id) { pointerHandler(this) }
                                .pointerInput(widget.id) { dragHandler(this) },
                        ) {
                            // Ride callbacks are no-ops, so presses on a previewed widget change
                            // nothing. A resize delta in pixels is divided by density into dp and
                            // only changes local size; the view model gets the size once the
                            // resize ends.
                            DashboardWidgetCard(
                                widget = widget,
                                motorUiState = motorUiState,
                                auxiliaryUiState = auxiliaryUiState,
                                onWalkMode = {},
                                onRideModeToggle = {},
                                onAssistChange = {},
                                isEditing = true,
                                isSelected = widget.id == selectedWidgetId,
                                onClick = { viewModel.setSelectedWidgetId(widget.id) },
                                onResize = { delta -> resize(width, height, delta.x / density, delta.y / density) },
                                onResizeEnd = { viewModel.updateWidgetSize(widget.id, width.value, height.value) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Grows the local size by a drag delta in dp, never below [MIN_WIDGET_SIZE]. */
private fun resize(
    width: MutableState<Dp>,
    height: MutableState<Dp>,
    deltaX: Float,
    deltaY: Float,
) {
    // Each dimension is clamped on its own: a 60 dp width with a -20 dp delta becomes 48 dp, not
    // 40.
    width.value = (width.value + deltaX.dp).coerceAtLeast(MIN_WIDGET_SIZE)
    height.value = (height.value + deltaY.dp).coerceAtLeast(MIN_WIDGET_SIZE)
}

/** Actions on the selected widget; rotation only for a [RotatableWidget]. */
@Composable
private fun SelectedWidgetBar(
    widget: DashboardWidget,
    onSettings: () -> Unit,
    onBringForward: () -> Unit,
    onSendBack: () -> Unit,
    onRotate: (Float) -> Unit,
    onRemove: () -> Unit,
) {
    // Buttons run left to right as settings, bring forward, send back, the optional rotate pair,
    // then remove.
    BottomAppBar {
        IconButton(onClick = onSettings) {
            Icon(Icons.Filled.Settings, contentDescription = "Widget settings")
        }
        IconButton(onClick = onBringForward) {
            Icon(Icons.Filled.FlipToFront, contentDescription = "Bring forward")
        }
        IconButton(onClick = onSendBack) {
            Icon(Icons.Filled.FlipToBack, contentDescription = "Send back")
        }
        // Left sends -15 degrees and right +15 per press, so two presses of the left button sum to
        // -30.
        if (widget is RotatableWidget) {
            IconButton(onClick = { onRotate(-ROTATION_STEP_DEGREES) }) {
                Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "Rotate left")
            }
            IconButton(onClick = { onRotate(ROTATION_STEP_DEGREES) }) {
                Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = "Rotate right")
            }
        }
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Delete, contentDescription = "Remove widget")
        }
    }
}

/** Page and background actions of the top bar's menu; each item closes the menu. */
@Composable
private fun EditorMenu(
    expanded: Boolean,
    page: LayoutPage?,
    canDeletePage: Boolean,
    onDismiss: () -> Unit,
    onAddPage: () -> Unit,
    onRenamePage: () -> Unit,
    onDeletePage: () -> Unit,
    onBackgroundColor: () -> Unit,
    onBackgroundImage: () -> Unit,
    onBackgroundType: (LayoutBackgroundType) -> Unit,
) {
    // This decides which background toggle appears: a map page offers Static background, and any
    // other page, or no page, offers Map background.
    val isMap = page?.backgroundType == LayoutBackgroundType.GOOGLE_MAP
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Each entry holds a label, an enabled flag and an action; the destructuring below makes
        // one item per entry in this order, closing the menu before the action runs.
        listOf(
            Triple("Add page", true, onAddPage),
            Triple("Rename page", true, onRenamePage),
            // The last page is never deleted.
            Triple("Delete page", canDeletePage, onDeletePage),
            Triple("Background colour", true, onBackgroundColor),
            Triple("Background image", true, onBackgroundImage),
            if (isMap) {
                Triple("Static background", true) { onBackgroundType(LayoutBackgroundType.STATIC) }
            } else {
                Triple("Map background", true) { onBackgroundType(LayoutBackgroundType.GOOGLE_MAP) }
            },
        ).forEach { (label, enabled, action) ->
            DropdownMenuItem(
                text = { Text(label) },
                enabled = enabled,
                onClick = {
                    onDismiss()
                    action()
                },
            )
        }
    }
}

/** A page name field prefilled with [initialName]; [error] shows under it until the name changes. */
@Composable
private fun PageNameDialog(
    title: String,
    initialName: String,
    error: MutableState<String?>,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Taken once when the dialog enters composition; since closing clears the mode, each opening
    // starts from a fresh initial name.
    val name = remember { mutableStateOf(initialName) }
    // Clears any error left over from an earlier opening, once, when the dialog enters
    // composition.
    LaunchedEffect(Unit) { error.value = null }
    // A null error hides the supporting line. OK only passes the current text to onConfirm and
    // never closes the dialog itself, so the caller decides whether it stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = {
                    name.value = it
                    error.value = null
                },
                label = { Text("Page name") },
                isError = error.value != null,
                supportingText = error.value?.let { message -> { Text(message) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.value) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/**
 * Asks before leaving with unsaved edits. Save and Discard run the caller's leave paths, while
 * dismissing leaves the user in the editor.
 */
@Composable
private fun UnsavedChangesDialog(
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unsaved changes") },
        text = { Text("Save the changes to this layout before leaving?") },
        confirmButton = {
            TextButton(onClick = onSave) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDiscard) { Text("Discard") }
        },
    )
}

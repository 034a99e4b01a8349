// The screen's fixed labels and icons are declared in LayoutSelectionLabels.kt.
package com.sybevo.bafflingvision.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.rememberAsyncImagePainter
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.ui.layout.LayoutLivePreview
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** File name extension of exported layouts; import reads any file and checks its content. */
private const val LAYOUT_ARCHIVE_EXTENSION = ".bvlayout"

/**
 * Landscape layouts, and layouts with no orientation, take two columns where the grid has them;
 * portrait layouts take one.
 */
private val layoutItemSpan: (LazyGridItemSpanScope, LayoutMetadata) -> GridItemSpan = { scope, meta ->
    GridItemSpan(if (meta.orientation == LayoutOrientation.PORTRAIT) 1 else minOf(2, scope.maxLineSpan))
}

/**
 * The layout picker: the active layouts (the active one marked) and the archived ones, each with
 * its thumbnail or a live preview. A tap on an active layout asks for dashboard or edit mode; its
 * menu renames, duplicates, sets the orientation, moves, exports or removes (archives) it.
 * Archived layouts are selected by tapping and restored or permanently deleted together. Layouts
 * are exported to and imported from `.bvlayout` files through the system's document pickers.
 *
 * [onLayoutActivated] receives the id of a layout made active here; [onOrientationChanged]
 * receives an orientation once it is persisted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutSelectionScreen(
    viewModel: LayoutSelectionViewModel,
    navController: NavController,
    onLayoutActivated: (String) -> Unit,
    onOrientationChanged: (String, LayoutOrientation?) -> Unit = { _, _ -> },
) {
    // The two lists are read through delegation, so a change in either flow recomposes the screen.
    // The active id and the preview layouts stay State objects and are handed to the grid items as
    // they are, not read at this level.
    val layouts by viewModel.layouts.collectAsState()
    val archivedLayouts by viewModel.archivedLayouts.collectAsState()
    val activeLayoutId = viewModel.activeLayoutId.collectAsState()
    val previewLayouts = viewModel.previewLayouts.collectAsState()
    // The snackbar host state and the coroutine scope are remembered, so every report from this
    // screen shares one message queue and one scope. Coroutines launched in that scope are
    // cancelled when the screen leaves composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The context's content resolver opens the streams for the uris that the document pickers
    // return.
    val context = LocalContext.current

    // Only the tab choice uses rememberSaveable here. The archived selection, the dialog targets
    // and the create and delete flags use remember, so they reset to their start values when the
    // activity is recreated.
    var listMode by rememberSaveable { mutableStateOf(LayoutListMode.Active) }
    // The selection mode and the selected ids are kept as MutableState objects rather than
    // delegated values, because the archived grid item and the selection helpers below take
    // MutableState parameters.
    val archivedSelectionMode = remember { mutableStateOf(false) }
    val selectedArchivedIds = remember { mutableStateOf(emptySet<String>()) }
    // Each target holds the layout a dialog is about. A non-null value makes that dialog compose
    // near the end of this function, and setting the value back to null closes it.
    val modeTarget = remember { mutableStateOf<LayoutMetadata?>(null) }
    val renameTarget = remember { mutableStateOf<LayoutMetadata?>(null) }
    val archiveTarget = remember { mutableStateOf<LayoutMetadata?>(null) }
    // Plain flags for the create dialog and the permanent-delete confirmation. Each dialog is
    // shown while its flag is true.
    var showCreate by remember { mutableStateOf(false) }
    var confirmPermanentDelete by remember { mutableStateOf(false) }
    // Saved, so the id outlives the activity being recreated while the picker is open.
    var exportTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // The last active layout is never archived.
    val canDelete = layouts.size > 1

    // Callbacks pass only the text. For example, report("Layout archived") queues that text in
    // this screen's snackbar through the shared scope.
    val report: (String) -> Unit = { message ->
        layoutSelectionScreenReport(scope = scope, snackbarHostState = snackbarHostState, message = message)
    }
    // The editor edits the active layout, so the layout is activated before the editor opens.
    val openInEditor: (String) -> Unit = { id ->
        viewModel.setActive(id)
        onLayoutActivated(id)
        navController.navigate(AppScreens.DashboardEditor.route)
    }
    // Export takes two steps. requestExport stores the layout id in exportTargetId and launches
    // the picker with a suggested name, so a layout named Track is offered as "Track.bvlayout".
    // This callback then reads that id back.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val id = exportTargetId
        // The stored id is cleared before any early return, so a cancelled pick leaves no id
        // behind for the next export to pick up.
        exportTargetId = null
        // A cancelled picker gives no uri and exports nothing.
        if (uri == null || id == null) return@rememberLauncherForActivityResult
        // runCatching with getOrNull turns both a thrown exception and a null stream into null.
        // Either way, the user sees the same failure message.
        val out = runCatching { context.contentResolver.openOutputStream(uri) }.getOrNull()
        if (out == null) {
            report("Export failed")
        } else {
            // The stream goes to exportLayout, and the result message appears only when the view
            // model calls back with ok, not when the export starts.
            viewModel.exportLayout(id, out) { ok -> report(if (ok) "Layout exported" else "Export failed") }
        }
    }
    // Import works like export but needs no stored id. The picked document is opened for reading,
    // and a failure to open it is reported just like a false result from importLayout.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val source = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
        if (source == null) {
            report("Import failed")
        } else {
            viewModel.importLayout(source) { ok -> report(if (ok) "Layout imported" else "Import failed") }
        }
    }

    // Scaffold places the top bar, the snackbar host and the floating button. innerPadding keeps
    // the tab row and the grid from being drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (archivedSelectionMode.value) "${selectedArchivedIds.value.size} selected"
                        else "Layouts"
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = LayoutSelectionLabels.backIcon)
                },
                actions = {
                    if (listMode == LayoutListMode.Archived && archivedSelectionMode.value) {
                        // In the archived tab with selection mode on, the import icon is replaced
                        // by two actions for the whole selection. Restore runs at once and then
                        // clears the selection and leaves the mode.
                        TextButton(
                            onClick = {
                                viewModel.restore(selectedArchivedIds.value)
                                report("Layouts restored")
                                selectedArchivedIds.value = emptySet()
                                archivedSelectionMode.value = false
                            },
                            content = LayoutSelectionLabels.restoreLabel,
                        )
                        // Permanent delete only raises the confirmation flag. The dialog near the
                        // end of the function reads the selection and does the deleting.
                        TextButton(onClick = { confirmPermanentDelete = true }, content = LayoutSelectionLabels.removeSelectedLabel)
                    } else {
                        // Import is offered whenever archived selection mode is off, in both tabs.
                        IconButton(
                            // Any file may be picked: .bvlayout has no registered type, and import
                            // refuses anything that isn't a layout archive.
                            onClick = { importLauncher.launch(arrayOf("*/*")) },
                            content = LayoutSelectionLabels.importIcon,
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (listMode == LayoutListMode.Active) {
                // New layouts can be started only from the Active tab. The button sets showCreate,
                // which composes the create dialog further down.
                FloatingActionButton(onClick = { showCreate = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "New layout")
                }
            }
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // The selected tab index is the enum ordinal, and the tabs are drawn by iterating the
            // same entries. The order of LayoutListMode therefore decides both the tab order and
            // the index mapping.
            PrimaryTabRow(selectedTabIndex = listMode.ordinal) {
                LayoutListMode.entries.forEach { mode ->
                    val count = if (mode == LayoutListMode.Active) layouts.size else archivedLayouts.size
                    // Switching tabs also drops any archived selection. The Restore and Delete
                    // actions therefore never act on ids the user can no longer see.
                    Tab(
                        selected = mode == listMode,
                        onClick = {
                            // A selection belongs to the archived list and ends when it is left.
                            listMode = mode
                            selectedArchivedIds.value = emptySet()
                            archivedSelectionMode.value = false
                        },
                        text = { Text("${mode.name} ($count)") },
                    )
                }
            }
            // Adaptive columns fit as many columns of at least 160 dp as the width allows, so the
            // column count changes with screen width. In a single-column grid, maxLineSpan is 1,
            // so landscape items also take one column.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 160.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The grid shows one list at a time, and switching tabs replaces its items
                // entirely.
                when (listMode) {
                    LayoutListMode.Active -> {
                        // The active-cell renderer is built here with the view model, the shared
                        // states, the dialog targets and the export and orientation callbacks. It
                        // is then invoked for each cell with the grid's item scope and the index.
                        val item = LayoutGridItem(
                            items = layouts,
                            viewModel = viewModel,
                            openInEditor = openInEditor,
                            coroutineScope = scope,
                            activeLayoutId = activeLayoutId,
                            previewLayouts = previewLayouts,
                            modeTarget = modeTarget,
                            renameTarget = renameTarget,
                            snackbarHostState = snackbarHostState,
                            archiveTarget = archiveTarget,
                            requestExport = { meta ->
                                exportTargetId = meta.id
                                exportLauncher.launch("${meta.name}$LAYOUT_ARCHIVE_EXTENSION")
                            },
                            setOrientation = { meta, orientation ->
                                viewModel.setOrientation(meta.id, orientation) { id, persisted ->
                                    onOrientationChanged(id, persisted)
                                    // The message names the orientation handed back by
                                    // setOrientation's callback, not the requested one.
                                    // onOrientationChanged runs first, so the caller sees the
                                    // persisted value before the snackbar appears.
                                    report("Orientation set to ${orientationLabel(persisted)}")
                                }
                            },
                        )
                        // Because count is layouts.size, each index given to the renderer lies in
                        // 0 until layouts.size. The key objects get the id selector, and the span
                        // objects get layoutItemSpan, which gives portrait layouts one column and
                        // the rest up to two.
                        items(
                            count = layouts.size,
                            key = LayoutItemKey({ it.id }, layouts),
                            span = LayoutItemSpan(layoutItemSpan, layouts),
                            contentType = LayoutItemContentType(NoContentType, layouts),
                        ) { index -> item(this, index) }
                    }

                    // Archived cells get only the view model, the preview state and the selection
                    // state. They receive no navigation, dialog or export callbacks.
                    LayoutListMode.Archived -> {
                        val item = ArchivedLayoutGridItem(
                            items = archivedLayouts,
                            viewModel = viewModel,
                            archivedSelectionMode = archivedSelectionMode,
                            previewLayouts = previewLayouts,
                            selectedArchivedIds = selectedArchivedIds,
                        )
                        // This is the archived counterpart of the active items call, with the same
                        // id selector and span function, indexed over archivedLayouts.
                        items(
                            count = archivedLayouts.size,
                            key = ArchivedLayoutItemKey({ it.id }, archivedLayouts),
                            span = ArchivedLayoutItemSpan(layoutItemSpan, archivedLayouts),
                            contentType = ArchivedLayoutItemContentType(NoArchivedContentType, archivedLayouts),
                        ) { index -> item(this, index) }
                    }
                }
            }
        }
    }

    // This dialog composes whenever archiveTarget is set, and both of its branches clear the
    // target on dismiss.
    archiveTarget.value?.let { target ->
        val dismiss = { archiveTarget.value = null }
        // canDelete is evaluated from the list as it is now. When only one active layout remains,
        // the dialog explains why it cannot be archived and offers only OK.
        if (!canDelete) {
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(onClick = dismiss, content = LayoutSelectionLabels.lastDashboardOkLabel) },
                title = LayoutSelectionLabels.lastDashboardTitle,
                text = LayoutSelectionLabels.lastDashboardText,
            )
        } else {
            // Confirming archives the target, queues the report and clears archiveTarget, so the
            // dialog is gone on the next composition.
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.archive(target.id)
                            report("Layout archived")
                            dismiss()
                        },
                        content = LayoutSelectionLabels.archiveConfirmLabel,
                    )
                },
                dismissButton = { TextButton(onClick = dismiss, content = LayoutSelectionLabels.archiveCancelLabel) },
                title = LayoutSelectionLabels.archiveTitle,
                text = { Text("\"${target.name}\" moves to the archived layouts, where it can be restored.") },
            )
        }
    }

    // The ids are captured when the dialog composes, so the count shown and the set deleted are
    // the same. With two ids the text reads "2 archived layout(s)" and the report "2 layouts
    // deleted"; with one id the report reads "Layout deleted".
    if (confirmPermanentDelete) {
        val ids = selectedArchivedIds.value
        // Confirming deletes, reports, and then clears both the selection and the mode, so the top
        // bar returns to the import action.
        AlertDialog(
            onDismissRequest = { confirmPermanentDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.permanentlyDelete(ids)
                        report(if (ids.size == 1) "Layout deleted" else "${ids.size} layouts deleted")
                        selectedArchivedIds.value = emptySet()
                        archivedSelectionMode.value = false
                        confirmPermanentDelete = false
                    },
                    content = LayoutSelectionLabels.permanentDeleteConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmPermanentDelete = false }, content = LayoutSelectionLabels.permanentDeleteCancelLabel)
            },
            title = LayoutSelectionLabels.permanentDeleteTitle,
            text = { Text("${ids.size} archived layout(s) will be deleted. This cannot be undone.") },
        )
    }

    // The mode dialog opens for the layout in modeTarget. Each choice closes the dialog before it
    // acts.
    modeTarget.value?.let { target ->
        val dismiss = { modeTarget.value = null }
        // The two modes are the dialog's choices, so its confirm slot stays empty.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = LayoutSelectionLabels.noConfirmButton,
            dismissButton = { TextButton(onClick = dismiss, content = LayoutSelectionLabels.modeCancelLabel) },
            title = { Text(target.name) },
            text = {
                Column {
                    // Dashboard mode runs SetActiveAction for the target, passes the id to
                    // onLayoutActivated, and returns to the previous screen instead of opening the
                    // editor.
                    TextButton(
                        onClick = {
                            dismiss()
                            SetActiveAction(viewModel, target)()
                            onLayoutActivated(target.id)
                            navController.popBackStack()
                        },
                        content = LayoutSelectionLabels.dashboardModeLabel,
                    )
                    // Edit mode runs OpenInEditorAction with openInEditor and the target, which
                    // takes the openInEditor route to the editor.
                    TextButton(
                        onClick = {
                            dismiss()
                            OpenInEditorAction(openInEditor, target)()
                        },
                        content = LayoutSelectionLabels.editModeLabel,
                    )
                }
            },
        )
    }

    // Because rememberSaveable is keyed on target.id, the field starts from the layout's current
    // name and starts over when a different layout is renamed. Typed text still survives
    // recreation while the same layout is being renamed.
    renameTarget.value?.let { target ->
        var name by rememberSaveable(target.id) { mutableStateOf(target.name) }
        // Clearing renameTarget removes the dialog from composition, and its typed name goes with
        // it.
        val dismiss = { renameTarget.value = null }
        // The stored name is trimmed, so "  Track  " is saved as "Track". A name of only spaces
        // keeps Save disabled, because isNotBlank is false for it.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                // A blank name is refused.
                TextButton(
                    onClick = {
                        viewModel.rename(target.id, name.trim())
                        report("Layout renamed")
                        dismiss()
                    },
                    enabled = name.isNotBlank(),
                    content = LayoutSelectionLabels.renameSaveLabel,
                )
            },
            dismissButton = { TextButton(onClick = dismiss, content = LayoutSelectionLabels.renameCancelLabel) },
            title = LayoutSelectionLabels.renameTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = LayoutSelectionLabels.renameNameLabel,
                    singleLine = true,
                )
            },
        )
    }

    // The dialog's state lives inside this if block, so it leaves composition when showCreate
    // turns false. Each new opening starts with an empty name and LANDSCAPE.
    if (showCreate) {
        // The name and orientation are saveable, so a half-filled dialog survives activity
        // recreation while it stays open.
        var name by rememberSaveable { mutableStateOf("") }
        var orientation by rememberSaveable { mutableStateOf(LayoutOrientation.LANDSCAPE) }
        // The dialog closes as soon as Create is pressed. The "Layout created" message waits for
        // createLayout to call back.
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                // A blank name is refused.
                TextButton(
                    onClick = {
                        viewModel.createLayout(name.trim(), orientation) { report("Layout created") }
                        showCreate = false
                    },
                    enabled = name.isNotBlank(),
                    content = LayoutSelectionLabels.createConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showCreate = false }, content = LayoutSelectionLabels.createCancelLabel) },
            title = { Text("New layout") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field holds the raw text; trimming happens only when the layout is
                    // created.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = LayoutSelectionLabels.createNameLabel,
                        singleLine = true,
                    )
                    // There is one chip per orientation entry. Since orientation always holds
                    // exactly one entry, exactly one chip is selected at a time.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a chip only replaces the chosen orientation; it never clears it,
                        // so the dialog always has one to send.
                        LayoutOrientation.entries.forEach { option ->
                            FilterChip(
                                selected = option == orientation,
                                onClick = { orientation = option },
                                label = { Text(orientationLabel(option)) },
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Enters archived selection mode with [layoutId] selected, whatever the current mode. It never
 * removes the id, and adding an id already present changes nothing.
 */
internal fun layoutSelectionScreenEnterArchivedSelection(
    archivedSelectionMode: MutableState<Boolean>,
    selectedArchivedIds: MutableState<Set<String>>,
    layoutId: String,
) {
    // Outside selection mode, a tap enters the mode with this layout already selected.
    archivedSelectionMode.value = true
    // Adding to a Set keeps each id once. Calling this again with a selected id leaves the
    // selection as it was and the mode on.
    selectedArchivedIds.value = selectedArchivedIds.value + layoutId
}

/**
 * Unlike the enter helper, this never turns the mode on. Adding an id while the mode is off leaves
 * the mode off.
 */
internal fun layoutSelectionScreenToggleArchivedSelection(
    selectedArchivedIds: MutableState<Set<String>>,
    archivedSelectionMode: MutableState<Boolean>,
    layoutId: String,
) {
    // Toggles this id. When the last id is removed, selection mode ends, so the
    // mode is on only while something is selected.
    selectedArchivedIds.value = if (layoutId in selectedArchivedIds.value)
        // For example, with {a, b} selected, toggling a gives {b} and the mode stays on. Toggling
        // b then gives {}, and the next step turns the mode off.
        selectedArchivedIds.value - layoutId
    else
        selectedArchivedIds.value + layoutId
    // The empty check runs after the new set is stored, so it sees the result of this toggle.
    if (selectedArchivedIds.value.isEmpty()) {
        archivedSelectionMode.value = false
    }
}

/** Shows [message] in the screen's snackbar; a message waits while another is shown. */
internal fun layoutSelectionScreenReport(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    // Each message gets its own coroutine in the screen's scope. A message still waiting in the
    // queue is dropped if the scope is cancelled first.
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * This when over the enum has no else branch. A new LayoutOrientation entry will not compile here
 * until it is given a label.
 */
private fun orientationLabel(orientation: LayoutOrientation): String = when (orientation) {
    LayoutOrientation.LANDSCAPE -> "Landscape"
    LayoutOrientation.PORTRAIT -> "Portrait"
}

/**
 * One active layout: its preview, its name (with a mark when it is the active one) and a menu of
 * its actions. A tap calls [onChooseMode]. A null [onMoveEarlier] or [onMoveLater] leaves that
 * move out of the menu.
 */
@Composable
internal fun LayoutGridCell(
    meta: LayoutMetadata,
    thumbnailFile: File?,
    previewLayout: DashboardLayout?,
    backgroundImageFile: (String) -> File,
    isActive: Boolean,
    onChooseMode: () -> Unit,
    onOpenInEditor: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onSetOrientation: (LayoutOrientation) -> Unit,
    onMoveEarlier: (() -> Unit)?,
    onMoveLater: (() -> Unit)?,
    onExport: () -> Unit,
    onArchive: () -> Unit,
) {
    // Each cell remembers its own menu state, so opening one cell's menu leaves the others closed.
    var menuExpanded by remember { mutableStateOf(false) }
    // Each menu entry closes the menu before it acts.
    val menuAction: (() -> Unit) -> () -> Unit = { action -> { menuExpanded = false; action() } }
    // A tap anywhere on the card calls onChooseMode. The active layout is marked twice: by a 3 dp
    // border in the primary colour and by the check icon below.
    Card(
        onClick = onChooseMode,
        border = if (isActive) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // The preview fills the card's width above the name row, with its height set by the
        // layout's aspect.
        LayoutPreview(meta, thumbnailFile, previewLayout, backgroundImageFile)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 8.dp)) {
            // The check icon appears only for the active layout, so names of other layouts start
            // at the row's padding.
            if (isActive) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Active layout",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
            // weight(1f) gives the name the space left after the icons, cut to one ellipsized
            // line. The menu button therefore stays reachable even for long names.
            Text(
                meta.name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The Box anchors the dropdown menu to the menu button's position.
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Actions for ${meta.name}")
                }
                // Every entry passes through menuAction, so the menu closes before its callback
                // runs, and an action that opens a dialog does not leave the menu showing under
                // it.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(text = LayoutSelectionLabels.editMenuLabel, onClick = menuAction(onOpenInEditor))
                    DropdownMenuItem(text = LayoutSelectionLabels.renameMenuLabel, onClick = menuAction(onRename))
                    DropdownMenuItem(text = LayoutSelectionLabels.duplicateMenuLabel, onClick = menuAction(onDuplicate))
                    // There is one entry per orientation. Only the layout's current orientation
                    // shows a check; the others get a null leading icon.
                    LayoutOrientation.entries.forEach { orientation ->
                        DropdownMenuItem(
                            text = { Text(orientationLabel(orientation)) },
                            onClick = menuAction { onSetOrientation(orientation) },
                            leadingIcon = if (meta.orientation == orientation) {
                                { Icon(Icons.Filled.Check, contentDescription = null) }
                            } else {
                                // A layout with no orientation shows a check on none of the
                                // entries.
                                null
                            },
                        )
                    }
                    // The move entries appear only when their callbacks are non-null, so the
                    // cell's caller controls which moves are offered.
                    onMoveEarlier?.let { move ->
                        DropdownMenuItem(text = { Text("Move earlier") }, onClick = menuAction(move))
                    }
                    // This follows the same rule as the earlier move: a null callback leaves "Move
                    // later" out of the menu.
                    onMoveLater?.let { move ->
                        DropdownMenuItem(text = { Text("Move later") }, onClick = menuAction(move))
                    }
                    // Export only calls onExport; the picker and the stream handling live in the
                    // screen's export launcher.
                    DropdownMenuItem(
                        text = { Text("Export") },
                        onClick = menuAction(onExport),
                        leadingIcon = LayoutSelectionLabels.exportIcon,
                    )
                    // The remove entry calls onArchive. In the screen, that leads to the archive
                    // dialog rather than removing the layout at once.
                    DropdownMenuItem(text = LayoutSelectionLabels.removeMenuLabel, onClick = menuAction(onArchive))
                }
            }
        }
    }
}

/**
 * One archived layout: its preview and name, marked when selected. A tap calls [onToggleSelect]
 * and a long press [onShowDetails].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ArchivedLayoutGridCell(
    meta: LayoutMetadata,
    thumbnailFile: File?,
    previewLayout: DashboardLayout?,
    backgroundImageFile: (String) -> File,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onShowDetails: () -> Unit,
) {
    // combinedClickable is used instead of Card's onClick, so a long press can be told apart from
    // a tap. It needs the ExperimentalFoundationApi opt-in above.
    Card(
        modifier = Modifier.combinedClickable(onClick = onToggleSelect, onLongClick = onShowDetails),
        border = if (isSelected) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // Archived cells use the same preview rules as active ones: the thumbnail first, then the
        // live layout.
        LayoutPreview(meta, thumbnailFile, previewLayout, backgroundImageFile)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            // Selection is marked by both the icon and the 3 dp border, like the active mark in
            // active cells.
            if (isSelected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Selected",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
            // There is no menu in this row, so the name needs no weight to leave room for a
            // button.
            Text(meta.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The saved thumbnail when its file exists, else the live preview once the layout is loaded, in
 * the layout's aspect (portrait 9:16, otherwise 16:9).
 */
@Composable
private fun LayoutPreview(
    meta: LayoutMetadata,
    thumbnailFile: File?,
    previewLayout: DashboardLayout?,
    backgroundImageFile: (String) -> File,
) {
    // The height comes from the width. A cell 160 dp wide is 90 dp tall for a landscape layout and
    // about 284 dp tall for a portrait one.
    val aspectRatio = if (meta.orientation == LayoutOrientation.PORTRAIT) 9f / 16f else 16f / 9f
    // The box keeps its aspect and clip even when nothing is drawn inside, so the card's size does
    // not jump when a preview arrives.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(MaterialTheme.shapes.medium),
    ) {
        when {
            // Checking exists() as well as null means a thumbnail path whose file is missing falls
            // through to the live preview.
            thumbnailFile != null && thumbnailFile.exists() -> Image(
                painter = rememberAsyncImagePainter(thumbnailFile),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // With no usable thumbnail and no loaded layout, the box stays empty until a preview
            // layout arrives.
            previewLayout != null -> LayoutLivePreview(previewLayout, backgroundImageFile)
        }
    }
}

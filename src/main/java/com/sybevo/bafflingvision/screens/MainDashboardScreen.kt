/*
 * Renders the main dashboard: a pager of layout pages whose widgets draw live motor and auxiliary
 * data. The top bar fades out after idle time and comes back on any press. The screen also hosts
 * the connection snackbar, the motor fault overlay and the app menu drawer. Motor and auxiliary
 * state, and all changes to the layout, come in through parameters and callbacks. Dragging and
 * resizing live-adjustable widgets happens in local state, and the final position or size goes out
 * through onWidgetMove and onWidgetResize only when the gesture ends. The file also has a helper
 * that finds the Activity behind a Context.
 */
package com.sybevo.bafflingvision.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sybevo.bafflingvision.MainDashboardLifecycleSnackBar
import com.sybevo.bafflingvision.R
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.ride.RideRecordingState
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.state.isConnectionError
import com.sybevo.bafflingvision.ui.components.MotorErrorOverlay
import com.sybevo.bafflingvision.ui.layout.CircularLayoutPager
import com.sybevo.bafflingvision.ui.layout.LayoutPageBackground
import com.sybevo.bafflingvision.widgets.isLiveAdjustable
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.ui.DashboardWidgetCard
import java.io.File
import kotlinx.coroutines.delay

const val TAG = "MainDashboardScreen"
/**
 * Idle time after the latest press before the top bar starts to fade; any new press or menu change
 * restarts this countdown.
 */
private const val TOP_BAR_IDLE_TIMEOUT_MS = 4000L
private const val TOP_BAR_FADE_MS = 400
/**
 * The animated top bar alpha is compared with this value to tell when the bar has fully faded out,
 * not just started fading.
 */
private const val TOP_BAR_HIDDEN = 0f
const val DASHBOARD_TOP_BAR_TAG = "dashboard-top-bar"
const val EMPTY_DASHBOARD_TAG = "empty-dashboard"
const val EMPTY_DASHBOARD_ICON_TAG = "empty-dashboard-icon"
private val EMPTY_DASHBOARD_ICON_SIZE = 128.dp
private const val EMPTY_DASHBOARD_ICON_ALPHA = 0.85f
/**
 * Lower bound for width and height while a widget is resized on the dashboard, so a card cannot be
 * shrunk out of reach.
 */
private val MIN_ADJUSTABLE_WIDGET_SIZE = 48.dp

/**
 * Test tag used to find widgets that accept drag gestures; it is only attached when a widget is
 * live-adjustable.
 */
fun adjustableWidgetTag(widgetId: String): String = "adjustable-widget-$widgetId"

/**
 * Builds the pager and each page's widgets from pages, falling back to one empty page named Main.
 * The top bar visibility, the menu flag, the edit lock and the in-progress widget geometry are
 * kept as local Compose state; everything else is passed down from the caller.
 */
@Composable
fun MainDashboardScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    motorUiState: UiState,
    auxiliaryUiState: AuxiliaryUiState = AuxiliaryUiState(),
    userPreferences: UserPreferences,
    activeProfile: MotorProfile,
    pages: List<LayoutPage> = emptyList(),
    currentPageIndex: Int = 0,
    onPageChange: (Int) -> Unit = {},
    layoutRepository: LayoutRepository? = null,
    onWalkMode: (Boolean) -> Unit,
    onRideModeToggle: (Boolean) -> Unit,
    onAssistChange: (Int) -> Unit,
    rideRecordingState: RideRecordingState? = RideRecordingState.Idle,
    onRideRecordingStart: () -> Unit = {},
    onRideRecordingPause: () -> Unit = {},
    onRideRecordingStop: () -> Unit = {},
    onWidgetMove: (widgetId: String, x: Dp, y: Dp) -> Unit = { _, _, _ -> },
    onWidgetResize: (widgetId: String, width: Dp, height: Dp) -> Unit = { _, _, _ -> },
    usbConnect: () -> Unit = {},
    disconnect: () -> Unit,
) {
    // Shared by the menu button, the drawer and the top bar effect key, so opening the menu also
    // pins the top bar.
    val showMenu = remember { mutableStateOf(value = false) }
    // Remembered so the drawer gets the same lambda instance on every recomposition instead of a
    // new one each time.
    val onMenuChange = remember { { open: Boolean -> showMenu.value = open } }
    // When no motor data has arrived, widgets still get a default MotorUiState whose max speed
    // comes from the active profile.
    val motorState = (motorUiState as? UiState.UiData)?.motorUiState
        ?: MotorUiState(maxSpeed = activeProfile.maxSpeed.toDouble())
    // The connection error is copied into the auxiliary state so widgets can show it without
    // inspecting motorUiState themselves.
    val combinedAuxiliary =
        auxiliaryUiState.copy(connectionError = motorUiState.isConnectionError)

    // Top bar is multiplexed by the user menu and interactions (including menu interactions).
    // * Each interaction shows the top bar and starts the 4 second fade timer.
    // * Menu interaction makes the top bar permanently shown until the menu is closed.
    // * Stays shown while no page has widgets.
    val noWidgetsYet = pages.all { page -> page.widgets.isEmpty() }
    // Starts as true so the bar is shown on first composition before the first effect run.
    val topBarVisible = remember { mutableStateOf(value = true) }
    // A press counter used only as an effect key: each increment relaunches the fade effect below
    // and is also passed to the snackbar.
    val interactions = remember { mutableIntStateOf(value = 0) }
    // Any change to the three keys cancels a running delay and restarts it. For example, a press
    // at 0 s and another at 3 s hides the bar at about 7 s, not 4 s.
    LaunchedEffect(key1 = interactions.intValue, key2 = showMenu.value, key3 = noWidgetsYet) {
        topBarVisible.value = true
        // The bar stays pinned while the menu is open or no page has widgets; the effect only runs
        // again when one of its keys changes.
        if (showMenu.value || noWidgetsYet) return@LaunchedEffect
        delay(timeMillis = TOP_BAR_IDLE_TIMEOUT_MS)
        topBarVisible.value = false
    }
    // Guarantees at least one page, so lastIndex is never -1; coerceIn(0, -1) would throw on an
    // empty list.
    val displayPages = pages.ifEmpty { listOf(LayoutPage(name = "Main")) }
    // Saved across configuration changes; while true, paging by swipe is turned off so widget
    // gestures are not taken by the pager.
    val widgetEditing = rememberSaveable { mutableStateOf(value = false) }
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Listens in the Initial pass without consuming, so presses on widgets, the top
                // bar and the menu all count as interactions and still reach their targets.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Only presses are counted; moves and releases during a drag do not reset
                        // the fade timer again.
                        if (event.type == PointerEventType.Press) interactions.intValue++
                    }
                }
            },
        topBar = {
            val topBarAlpha = animateFloatAsState(
                targetValue = if (topBarVisible.value) 1f else 0f,
                animationSpec = tween(durationMillis = TOP_BAR_FADE_MS),
                label = "topBarAlpha",
            )
            val topBarHidden = remember { derivedStateOf { topBarAlpha.value == TOP_BAR_HIDDEN } }
            Box(
                modifier = Modifier
                    .graphicsLayer { alpha = topBarAlpha.value }
                    .then(
                        if (topBarHidden.value) Modifier.clearAndSetSemantics { }
                        else Modifier,
                    )
                    .then(
                        if (topBarHidden.value) {
                            // Swallow touches while the bar is invisible.
                            Modifier.pointerInput(Unit) {
                                // Consumes every change in the Initial pass, so the invisible
                                // bar's menu button cannot be hit; together with the cleared
                                // semantics the faded bar is hidden from both touch and
                                // accessibility.
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitPointerEvent(PointerEventPass.Initial)
                                            .changes.forEach { it.consume() }
                                    }
                                }
                            }
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // Empty title; the half-transparent container lets the page background show
                // through behind the menu button.
                TopAppBar(
                    title = { },
                    modifier = Modifier.testTag(DASHBOARD_TOP_BAR_TAG),
                    navigationIcon = {
                        IconButton(onClick = { showMenu.value = true }) {
                            Icon(imageVector = Icons.Filled.Menu, contentDescription = "Menu")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent.copy(alpha = 0.5f),
                    ),
                )
            }
        },
        snackbarHost = {
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(all = 16.dp)) {
                // Receives the press counter so the snackbar can react to user interaction, along
                // with the connect and disconnect actions for the configured connection type.
                MainDashboardLifecycleSnackBar(
                    motorUiState,
                    userPreferences.connectionType,
                    usbConnect,
                    disconnect,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    interactions = interactions.intValue,
                )
            }
        },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // The requested page index is clamped into range, so a stale index after pages are
            // removed still lands on a valid page.
            CircularLayoutPager(
                pageCount = displayPages.size,
                currentPage = currentPageIndex.coerceIn(0, displayPages.lastIndex),
                onPageChange = onPageChange,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !widgetEditing.value,
            ) { pageIndex ->
                val page = displayPages[pageIndex]
                // Background image names are resolved by the repository when one is given;
                // otherwise the name is used as a file path.
                LayoutPageBackground(
                    page = page,
                    resolveBackgroundImageFile = { name ->
                        layoutRepository?.backgroundImageFile(name) ?: File(name)
                    },
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                            .padding(all = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val widgets = page.widgets
                        // A page with no widgets shows the placeholder instead of an empty Box.
                        if (widgets.isEmpty()) {
                            EmptyDashboardPlaceholder(modifier = Modifier.fillMaxSize())
                        } else {
                            Box(modifier = Modifier.fillMaxSize()) {
                                // Drag and resize deltas arrive in pixels and are divided by this
                                // factor to get dp. At density 2.0, a 30 px drag moves the card 15
                                // dp.
                                val density = LocalDensity.current.density
                                // Liveness follows the current navigation state.
                                val navigationActive =
                                    combinedAuxiliary.navigation != null
                                // Keying by id ties each widget's remembered offset and size to
                                // that widget, so reordering the list does not swap positions
                                // between cards.
                                widgets.forEach { widget ->
                                    key(widget.id) {
                                        val liveAdjustable =
                                            widget.isLiveAdjustable(navigationActive)
                                        // Remembered without keys, so these hold only the initial
                                        // geometry; the effect below copies in new values whenever
                                        // a new widget value arrives.
                                        val offsetX = remember { mutableStateOf(widget.x.dp) }
                                        val offsetY = remember { mutableStateOf(widget.y.dp) }
                                        val width = remember { mutableStateOf(widget.width.dp) }
                                        val height = remember { mutableStateOf(widget.height.dp) }
                                        // Relaunches when the widget argument changes, for example
                                        // after a saved move or resize comes back from the caller,
                                        // which overwrites any local geometry.
                                        LaunchedEffect(widget) {
                                            offsetX.value = widget.x.dp
                                            offsetY.value = widget.y.dp
                                            width.value = widget.width.dp
                                            height.value = widget.height.dp
                                        }
                                        // Drag moves the card; the new position is
                                        // reported when the drag ends.
                                        val dragModifier = if (liveAdjustable) {
                                            Modifier
                                                .testTag(adjustableWidgetTag(widget.id))
                                                .pointerInput(widget.id) {
                                                    // Offsets are updated on every drag event for live
                                                    // feedback, but the caller only hears of the final
                                                    // position in onDragEnd. A cancelled drag leaves the
                                                    // local offset where it stopped and does not report
                                                    // it.
                                                    detectDragGestures(
                                                        onDragEnd = {
                                                            onWidgetMove(
                                                                widget.id,
                                                                offsetX.value,
                                                                offsetY.value,
                                                            )
                                                        },
                                                    ) { change, dragAmount ->
                                                        change.consume()
                                                        // Converts pixel deltas to dp. At density 3.0, a 45
                                                        // px move adds 15 dp to the x offset.
                                                        offsetX.value += (dragAmount.x / density).dp
                                                        offsetY.value += (dragAmount.y / density).dp
                                                    }
                                                }
                                        } else {
                                            Modifier
                                        }
                                        // Size comes from local state. The lambda form of offset
                                        // reads its state during placement, so dragging moves the
                                        // card without recomposing its content.
                                        Box(
                                            modifier = Modifier
                                                .size(width = width.value, height = height.value)
                                                .offset {
                                                    IntOffset(
                                                        x = offsetX.value.roundToPx(),
                                                        y = offsetY.value.roundToPx(),
                                                    )
                                                }
                                                .then(dragModifier),
                                        ) {
                                            // The card is told it is not in editor mode and shows
                                            // no resize handle. The layout lock toggle it offers
                                            // writes widgetEditing, which also stops the pager
                                            // from swiping.
                                            DashboardWidgetCard(
                                                widget = widget,
                                                motorUiState = motorState,
                                                auxiliaryUiState = combinedAuxiliary,
                                                onWalkMode = onWalkMode,
                                                onRideModeToggle = onRideModeToggle,
                                                onAssistChange = onAssistChange,
                                                rideRecordingState = rideRecordingState,
                                                onRideRecordingStart = onRideRecordingStart,
                                                onRideRecordingPause = onRideRecordingPause,
                                                onRideRecordingStop = onRideRecordingStop,
                                                layoutLocked = widgetEditing.value,
                                                onLayoutLockToggle = { widgetEditing.value = it },
                                                isEditing = false,
                                                isSelected = false,
                                                onClick = { },
                                                showResizeHandle = false,
                                                onResize = { delta ->
                                                    width.value = (
                                                        width.value +
                                                            (delta.x / density).dp
                                                        ).coerceAtLeast(
                                                        MIN_ADJUSTABLE_WIDGET_SIZE,
                                                    )
                                                    height.value = (
                                                        height.value +
                                                            (delta.y / density).dp
                                                        ).coerceAtLeast(
                                                        MIN_ADJUSTABLE_WIDGET_SIZE,
                                                    )
                                                },
                                                onResizeEnd = {
                                                    onWidgetResize(
                                                        widget.id,
                                                        width.value,
                                                        height.value,
                                                    )
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Placed after the pager in the same Box, so a motor fault is drawn over the widgets.
            MotorErrorOverlay(
                faultCode = motorState.faultCode,
                motorType = userPreferences.motorType,
            )
            // Composed last, so the drawer sits above the pager and the fault overlay; it is
            // offset by the scaffold padding to clear the top bar.
            AppMenuDrawer(
                showMenu = showMenu.value,
                onMenuChange = onMenuChange,
                paddingValues = paddingValues,
                navController = navController,
            )
        }
    }
}

/**
 * Fills the page with a faded app icon and a hint pointing to the editor; tagged so tests can tell
 * that a page is empty.
 */
@Composable
private fun EmptyDashboardPlaceholder(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.testTag(EMPTY_DASHBOARD_TAG),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only, with no content description, so screen readers announce just the text
        // below.
        Image(
            painter = painterResource(R.drawable.ic_launcher_sheep_foreground),
            contentDescription = null,
            modifier = Modifier
                .size(EMPTY_DASHBOARD_ICON_SIZE)
                .testTag(EMPTY_DASHBOARD_ICON_TAG),
            alpha = EMPTY_DASHBOARD_ICON_ALPHA,
        )
        Text(
            text = "No widgets added yet. Use the editor to edit your dashboard.",
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/** Returns the [Activity] backing this context, or null outside an activity host. */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    // Follows baseContext links down the wrapper chain. Activity is itself a ContextWrapper, so it
    // is checked inside the loop. A context that is not a wrapper ends the walk and gives null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/*
 * Builds the app's top-level Compose navigation graph. It gathers state from the view models,
 * repositories, heart-rate statistics and ride recorder into plain values for each destination.
 * Composition locals then supply the content color, location repository, map registry and
 * heart-rate pairing actions to every screen under the NavHost. The screen orientation is locked
 * to the active layout's orientation only while Home or DashboardEditor is the current route.
 * ApplyScreenOrientation releases that lock when the orientation changes or leaves composition.
 */
package com.sybevo.bafflingvision

import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sybevo.bafflingvision.gmaps.InteractiveMapRegistry
import com.sybevo.bafflingvision.gmaps.LocalInteractiveMapRegistry
import com.sybevo.bafflingvision.gmaps.LocalMapPlaceholders
import com.sybevo.bafflingvision.heartrate.HeartRateStatistics
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.layouts.normalized
import com.sybevo.bafflingvision.location.LocalLocationRepository
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.screens.AboutScreen
import com.sybevo.bafflingvision.screens.AppScreens
import com.sybevo.bafflingvision.screens.DashboardEditorScreen
import com.sybevo.bafflingvision.screens.LayoutSelectionScreen
import com.sybevo.bafflingvision.screens.MotorLifeCycleScreen
import com.sybevo.bafflingvision.screens.SettingsScreen
import com.sybevo.bafflingvision.screens.findActivity
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.getEditorDefaults
import com.sybevo.bafflingvision.turnbyturn.NavigationRepository
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.util.LoadingProperty
import com.sybevo.bafflingvision.viewmodels.ApplicationViewModelFactory
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel
import com.sybevo.bafflingvision.viewmodels.MotorViewModel
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel
import com.sybevo.bafflingvision.widgets.render.LocalHrPairingActions
import com.sybevo.bafflingvision.widgets.render.HrPairingActions

/**
 * Recomposes whenever any collected flow emits. Every destination reads the values computed here,
 * so one emission can refresh whichever screen is showing.
 */
@Composable
fun BaseAppNavigationWrapper(
    editableDashboardViewModel: EditableDashboardViewModel,
    preferencesViewModel: PreferencesViewModel,
    motorViewModel: MotorViewModel,
    layoutRepository: LayoutRepository,
    navigationRepository: NavigationRepository,
    locationRepository: LocationRepository,
    heartRateStatistics: HeartRateStatistics,
    rideDataRecorder: RideDataRecorder,
    viewModelFactory: ApplicationViewModelFactory,
) {
    val navController = rememberNavController()
    val navigationState by navigationRepository.state.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition. It bundles the latest heart-rate state with the turn-by-turn
    // navigation state for the Home dashboard.
    val auxiliaryUiState = AuxiliaryUiState(
        heartRate = heartRateStatistics.state.collectAsStateWithLifecycle().value,
        navigation = navigationState,
    )
    val recordingState by rideDataRecorder.recordingState.collectAsStateWithLifecycle()
    // Unlike the lifecycle-aware collectors above, collectAsState keeps collecting preferences
    // even while the lifecycle is stopped.
    val preferences by preferencesViewModel.userPreferences.collectAsState()

    val activeLayoutProperty = editableDashboardViewModel.activeLayout.collectAsState().value
    val activeProfileProperty = preferencesViewModel.activeProfile.collectAsState().value
    // Any state other than LoadingProperty.Data falls back to a default MotorProfile. This means
    // Home always receives a non-null profile, even during loading.
    val profile = (activeProfileProperty as? LoadingProperty.Data)?.data ?: MotorProfile()

    val initialRoute = AppScreens.Home.route

    // Null unless the layout has loaded as Data. In that case pages becomes an empty list, not
    // null, so Home can still compose.
    val mappedLayout = (activeLayoutProperty as? LoadingProperty.Data)?.data?.normalized()
    val currentPageIndex = editableDashboardViewModel.currentPageIndex.collectAsState().value
    val pages = mappedLayout?.pages.orEmpty()
    // Only the dashboard routes take the layout's orientation. For example, on the Settings route
    // this yields null, which maps to SCREEN_ORIENTATION_UNSPECIFIED and lets the device rotate
    // freely.
    val activeOrientation = when (navController.currentBackStackEntryAsState().value?.destination?.route) {
        AppScreens.Home.route, AppScreens.DashboardEditor.route -> mappedLayout?.orientation
        else -> null
    }

    // Called before the NavHost on every recomposition. It reacts only when activeOrientation
    // actually changes, because its effect is keyed on that value.
    ApplyScreenOrientation(activeOrientation)

    // Remembered so the same registry instance survives recomposition. Maps registered by any
    // screen stay reachable through LocalInteractiveMapRegistry.
    val mapRegistry = remember { InteractiveMapRegistry() }
    // The label prefers the stored device name and falls back to its address. It is null when
    // neither is set.
    val hrPairingActions = HrPairingActions(
        pairedDeviceLabel = preferences.hrDeviceName ?: preferences.hrDeviceAddress,
        onPaired = preferencesViewModel::setHrDevice,
        onForget = preferencesViewModel::clearHrDevice,
    )

    // Values provided here are visible to every destination below. A screen that reads these
    // locals outside this provider would not get these values.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
        LocalLocationRepository provides locationRepository,
        LocalInteractiveMapRegistry provides mapRegistry,
        LocalHrPairingActions provides hrPairingActions,
    ) {
        NavHost(
            navController = navController,
            startDestination = initialRoute,
        ) {
            composable(AppScreens.Home.route) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    MotorLifeCycleScreen(
                        navController = navController,
                        pages = pages,
                        currentPageIndex = currentPageIndex,
                        onPageChange = SetCurrentPageIndexFunction(editableDashboardViewModel),
                        layoutRepository = layoutRepository,
                        motorUiState = motorViewModel.motorState.collectAsStateWithLifecycle().value,
                        auxiliaryUiState = auxiliaryUiState,
                        userPreferences = preferences,
                        activeProfile = profile,
                        usbConnect = ConnectFunction(motorViewModel),
                        startMonitoring = StartMonitoringFunction(motorViewModel),
                        disconnect = DisconnectFunction(motorViewModel),
                        onWalkMode = SetWalkModeFunction(motorViewModel),
                        onRideModeToggle = SetRestrictedModeFunction(motorViewModel),
                        onAssistChange = SetAssistLevelFunction(motorViewModel),
                        onMotorProfileChange = SetActiveMotorProfileFunction(preferencesViewModel),
                        rideRecordingState = recordingState,
                        onRideRecordingStart = StartRecordingFunction(rideDataRecorder),
                        onRideRecordingPause = PauseRecordingFunction(rideDataRecorder),
                        onRideRecordingStop = { rideDataRecorder.stopRecording() },
                        onWidgetMove = PersistWidgetPositionFunction(editableDashboardViewModel),
                        onWidgetResize = PersistWidgetSizeFunction(editableDashboardViewModel),
                    )

                    // Created once per composition of the Home destination. It is rebuilt fresh
                    // after navigating away and back.
                    val snackbarHostState = remember { SnackbarHostState() }

                    // Keyed on Unit, so it starts once when Home enters composition and is
                    // cancelled when Home leaves. The error collection therefore runs only while
                    // the dashboard is shown.
                    LaunchedEffect(Unit) {
                        collectLayoutLoadErrors(editableDashboardViewModel, snackbarHostState)
                    }

                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }

            composable(AppScreens.DashboardEditor.route) {
                // Editor defaults come from MotorUiState.getEditorDefaults() rather than the live
                // motorState that Home receives.
                val appAwareDefaults = MotorUiState.getEditorDefaults()
                // Inside the editor, LocalMapPlaceholders is true for every widget. Home never
                // provides it, so Home uses the local's default value.
                CompositionLocalProvider(LocalMapPlaceholders provides true) {
                    DashboardEditorScreen(
                        editableDashboardViewModel = editableDashboardViewModel,
                        navController = navController,
                        layoutRepository = layoutRepository,
                        editorDefaults = appAwareDefaults,
                    )
                }
            }

            composable(AppScreens.LayoutSelection.route) {
                // Inside a navigation destination, viewModel() is scoped to that back stack entry.
                // The LayoutSelectionViewModel is created by viewModelFactory and cleared when the
                // entry is popped.
                val viewModel = viewModel<LayoutSelectionViewModel>(
                    factory = viewModelFactory,
                )
                LayoutSelectionScreen(
                    viewModel = viewModel,
                    navController = navController,
                    onLayoutActivated = preferencesViewModel::setActiveLayoutId,
                    onOrientationChanged = SyncPersistedOrientationFunction(editableDashboardViewModel),
                )
            }

            composable(AppScreens.Settings.route) {
                SettingsScreen(
                    navController = navController,
                    preferencesViewModel = preferencesViewModel,
                    motorViewModel = motorViewModel,
                )
            }

            composable(AppScreens.About.route) {
                AboutScreen(navController = navController)
            }
        }
    }
}

/**
 * Maps a layout orientation to an Activity orientation constant. The SENSOR variants let the
 * device use either side of the chosen orientation. For example, LANDSCAPE allows both left and
 * right landscape. Null means no preference.
 */
fun LayoutOrientation?.toScreenOrientation(): Int = when (this) {
    LayoutOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    LayoutOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    null -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

@Composable
fun ApplyScreenOrientation(orientation: LayoutOrientation?) {
    val context = LocalContext.current
    // Keyed on orientation, so a new value first runs the previous onDispose, resetting to
    // UNSPECIFIED, and then applies the new request. For example, going from PORTRAIT to LANDSCAPE
    // briefly passes through UNSPECIFIED.
    DisposableEffect(orientation) {
        // If findActivity returns null, the safe calls make both the request and the reset do
        // nothing.
        val activity = context.findActivity()
        activity?.requestedOrientation = orientation.toScreenOrientation()
        onDispose {
            // The reset also runs when this composable leaves composition. Because of this, no
            // lock outlives the wrapper.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}

/**
 * Composes only BafflingVisionTheme with an empty content block, so nothing of its own is drawn.
 */
@Composable
internal fun DefaultPreviewMainNavigationActivity() {
    BafflingVisionTheme {
    }
}

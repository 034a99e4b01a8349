/*
 * Drives the motor link forward by reacting to each new motor UI state, then draws the dashboard.
 * A LaunchedEffect keyed on motorUiState calls usbConnect when the link is Disconnected and
 * startMonitoring when it is Ready. The caller's callbacks are expected to produce the next state,
 * which reruns the effect. Layout, paging, ride-recording and widget arguments pass unchanged to
 * MainDashboardScreen.
 */
package com.sybevo.bafflingvision.screens

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.ride.RideRecordingState
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.UiState

/**
 * The screen keeps no state of its own. Most parameters default to empty lists or no-op lambdas,
 * so only navController, motorUiState, userPreferences and activeProfile must be supplied.
 */
@Composable
fun MotorLifeCycleScreen(
    navController: NavController,
    pages: List<LayoutPage> = emptyList(),
    currentPageIndex: Int = 0,
    onPageChange: (Int) -> Unit = {},
    layoutRepository: LayoutRepository? = null,
    motorUiState: UiState,
    auxiliaryUiState: AuxiliaryUiState = AuxiliaryUiState(),
    userPreferences: UserPreferences,
    activeProfile: MotorProfile,
    modifier: Modifier = Modifier,
    usbConnect: () -> Unit = {},
    startMonitoring: () -> Unit = {},
    disconnect: () -> Unit = {},
    onWalkMode: (Boolean) -> Unit = {},
    onRideModeToggle: (Boolean) -> Unit = {},
    onAssistChange: (Int) -> Unit = {},
    onMotorProfileChange: (MotorProfileType) -> Unit = {},
    rideRecordingState: RideRecordingState = RideRecordingState.Idle,
    onRideRecordingStart: () -> Unit = {},
    onRideRecordingPause: () -> Unit = {},
    onRideRecordingStop: () -> Unit = {},
    onWidgetMove: (String, Dp, Dp) -> Unit = { _, _, _ -> },
    onWidgetResize: (String, Dp, Dp) -> Unit = { _, _, _ -> },
) {
    // Drives the motor link lifecycle: connect when disconnected, start monitoring when ready
    LaunchedEffect(motorUiState) {
        // The effect restarts only when the key changes by equality, so re-emitting an equal state
        // does not repeat the call below.
        when (motorUiState) {
            is UiState.MotorData ->
                Log.e(
                    TAG,
                    "Raw MotorData reached the UI; only UiData should be emitted"
                )
            is UiState.Disconnected -> {
                Log.d(TAG, "Motor lifecycle: link disconnected, calling CONNECT")
                // If connecting fails and the state stays an equal Disconnected value, the effect
                // is not relaunched, so nothing here retries.
                usbConnect()
            }
            is UiState.Ready -> {
                Log.d(TAG, "Motor lifecycle: link ready, calling START MONITORING")
                // Monitoring starts once per transition into Ready.
                startMonitoring()
            }
            else -> Unit
        }
    }

    // Rendering does not depend on the link state; the dashboard is composed on every
    // recomposition alongside the effect.
    MainDashboardScreen(
        navController = navController,
        modifier = modifier,
        motorUiState = motorUiState,
        auxiliaryUiState = auxiliaryUiState,
        userPreferences = userPreferences,
        activeProfile = activeProfile,
        pages = pages,
        currentPageIndex = currentPageIndex,
        onPageChange = onPageChange,
        layoutRepository = layoutRepository,
        onWalkMode = onWalkMode,
        onRideModeToggle = onRideModeToggle,
        onAssistChange = onAssistChange,
        rideRecordingState = rideRecordingState,
        onRideRecordingStart = onRideRecordingStart,
        onRideRecordingPause = onRideRecordingPause,
        onRideRecordingStop = onRideRecordingStop,
        onWidgetMove = onWidgetMove,
        onWidgetResize = onWidgetResize,
        usbConnect = usbConnect,
        disconnect = disconnect,
    )
}

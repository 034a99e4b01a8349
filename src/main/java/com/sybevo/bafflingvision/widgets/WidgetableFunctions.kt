/*
 * Bundles the callbacks and current state that widgets use for walk and ride modes, assist steps,
 * ride recording and layout locking; the defaults are no-op lambdas, idle recording and an
 * unlocked layout.
 */
package com.sybevo.bafflingvision.widgets

import com.sybevo.bafflingvision.ride.RideRecordingState

/**
 * Because this is a data class, copy() can swap one handler and keep the others.
 */
data class WidgetableFunctions(
    val onWalkMode: (Boolean) -> Unit = {},
    val onRideModeToggle: (Boolean) -> Unit = {},
    val onAssistUp: () -> Unit = {},
    val onAssistDown: () -> Unit = {},
    val rideRecordingState: RideRecordingState = RideRecordingState.Idle,
    val onRideRecordingStart: () -> Unit = {},
    val onRideRecordingPause: () -> Unit = {},
    val onRideRecordingStop: () -> Unit = {},
    val layoutLocked: Boolean = false,
    val onLayoutLockToggle: (Boolean) -> Unit = {}
)

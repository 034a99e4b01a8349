/*
 * Builds a Boolean flow that is true while a gesture-started camera move runs. snapshotFlow emits
 * only on change, so each gesture yields one true, and the call suspends until cancelled.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.snapshotFlow
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState

// Reports every camera move started by a user gesture to [followState].
internal suspend fun watchUserGestures(
    cameraPositionState: CameraPositionState,
    followState: MapFollowState,
) {
    snapshotFlow {
        cameraPositionState.isMoving &&
            cameraPositionState.cameraMoveStartedReason ==
            CameraMoveStartedReason.GESTURE
    }.collect(UserGestureCollector(followState))
}

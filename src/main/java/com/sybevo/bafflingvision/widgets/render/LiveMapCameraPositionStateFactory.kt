package com.sybevo.bafflingvision.widgets.render

import com.google.maps.android.compose.CameraPositionState

// Creates a CameraPositionState with its default position and hands it to
// [initialize] before returning it.
class LiveMapCameraPositionStateFactory(
    private val initialize: (CameraPositionState) -> Unit,
) : () -> CameraPositionState {
    /**
     * Each call builds a fresh state, so initialize runs once per created instance.
     */
    override fun invoke(): CameraPositionState {
        return CameraPositionState().also(initialize)
    }
}

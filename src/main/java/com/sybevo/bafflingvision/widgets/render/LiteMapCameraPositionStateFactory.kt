/*
 * Each invocation creates a new CameraPositionState, applies init to it, then returns it.
 */
package com.sybevo.bafflingvision.widgets.render

import com.google.maps.android.compose.CameraPositionState

class LiteMapCameraPositionStateFactory(
    private val init: (CameraPositionState) -> Unit,
) : Function0<CameraPositionState> {
    override fun invoke() = CameraPositionState().also(init)
}

package com.sybevo.bafflingvision.widgets.render

import android.location.Location

import com.google.maps.android.compose.CameraPositionState
import com.sybevo.bafflingvision.widgets.model.LiteMapWidget

/** Moves the camera to the location using the widget's zoom and bearing settings. */
internal fun updateLiveMapCamera(
    cameraPositionState: CameraPositionState,
    location: Location,
    widget: LiteMapWidget,
) {
    // Assigning position jumps without animation and overrides any gesture-moved view.
    cameraPositionState.position = liteCameraPosition(location, widget.zoom, widget.bearingUp)
}

/*
 * Animates the camera onto latLng at its current zoom. LiveMap calls it from the recenter button's
 * click, and only when followLocation is off.
 */
package com.sybevo.bafflingvision.widgets.render

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal suspend fun animateCameraToLatLngOnRecenter(
    cameraPositionState: CameraPositionState,
    latLng: LatLng,
) {
    val update = CameraUpdateFactory.newLatLng(latLng)
    cameraPositionState.animate(update)
}

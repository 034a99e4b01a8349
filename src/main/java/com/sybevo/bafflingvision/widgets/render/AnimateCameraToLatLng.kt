/*
 * Animates the camera so its target becomes latLng at the current zoom. LiveMap calls it on each
 * new fix while following.
 */
package com.sybevo.bafflingvision.widgets.render

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal suspend fun animateCameraToLatLng(
    cameraPositionState: CameraPositionState,
    latLng: LatLng,
) {
    val update = CameraUpdateFactory.newLatLng(latLng)
    cameraPositionState.animate(update)
}

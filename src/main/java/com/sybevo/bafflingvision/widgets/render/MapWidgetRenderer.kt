package com.sybevo.bafflingvision.widgets.render

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.maps.android.compose.MapType
import com.sybevo.bafflingvision.widgets.model.MapWidgetStyle

/**
 * Public constants so code outside this file can find these nodes by test tag.
 */
const val MAP_WIDGET_PLACEHOLDER_TAG = "map-placeholder"
const val MAP_WIDGET_RECENTER_TAG = "map-recenter"

@Composable
fun BoxScope.RecenterButton(
    visible: Boolean,
    onClick: () -> Unit,
) {
    // Nothing is emitted when hidden, so the recenter tag is absent from the tree rather than
    // invisible.
    if (!visible) return
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(8.dp)
            .testTag(MAP_WIDGET_RECENTER_TAG),
    ) {
        RecenterIcon(modifier = Modifier.size(20.dp))
    }
}

/**
 * Exhaustive when without else: a new MapWidgetStyle value fails compilation until mapped here.
 */
internal fun MapWidgetStyle.toMapType(): MapType = when (this) {
    MapWidgetStyle.NORMAL -> MapType.NORMAL
    MapWidgetStyle.SATELLITE -> MapType.SATELLITE
    MapWidgetStyle.TERRAIN -> MapType.TERRAIN
    MapWidgetStyle.HYBRID -> MapType.HYBRID
}

/**
 * True when either fine or coarse location permission is granted.
 */
internal fun hasLocationPermission(context: android.content.Context): Boolean {
    val finePerm = Manifest.permission.ACCESS_FINE_LOCATION
    val coarsePerm = Manifest.permission.ACCESS_COARSE_LOCATION
    // Coarse alone is enough, so a true result does not imply precise location.
    return ContextCompat.checkSelfPermission(context, finePerm) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, coarsePerm) == PackageManager.PERMISSION_GRANTED
}

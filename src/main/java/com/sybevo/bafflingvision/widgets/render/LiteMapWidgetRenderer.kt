/*
 * Draws a GPS map tile and its settings panel from a LiteMapWidget configuration. Render stacks
 * the map content and an optional navigation chip; BaseContent picks a placeholder, the
 * missing-key overlay or the live path. LiveRender starts the location repository while it is
 * composed and hands each non-null fix to LiveMap, which builds the camera with
 * liteCameraPosition. RenderSettings never mutates the widget: each control passes a copy with one
 * field changed to onWidgetChange.
 */
package com.sybevo.bafflingvision.widgets.render

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.sybevo.bafflingvision.gmaps.LocalMapPlaceholders
import com.sybevo.bafflingvision.gmaps.LocalMapsApiKeyPresent
import com.sybevo.bafflingvision.gmaps.MissingMapsApiKeyOverlay
import com.sybevo.bafflingvision.gmaps.openGoogleMapsAt
import com.sybevo.bafflingvision.location.LocalLocationRepository
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.turnbyturn.NavigationState
import com.sybevo.bafflingvision.ui.components.ResponsiveDropdownSetting
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.LiteMapWidget
import com.sybevo.bafflingvision.widgets.model.MapWidgetStyle

/**
 * Static GPS map tile. Renders `GoogleMap` in **lite mode** centred on the live fix. Tapping the
 * map opens full Google Maps at the tapped point.
 *
 * Key behaviours:
 * - [LiteMapWidget.followLocation] ON: the camera is moved to each new fix.
 * - An optional turn-by-turn navigation overlay floats over the top of the map.
 * - Previews, placeholder mode and a missing location repository show a placeholder; a build
 *   without a Maps API key shows [MissingMapsApiKeyOverlay].
 */
object LiteMapWidgetRenderer : WidgetRenderer<LiteMapWidget> {

    /**
     * The Box draws its children in order, so NavOverlay, emitted second, sits above the map.
     * NavOverlay is a BoxScope extension so it can align itself to the top centre of this Box.
     */
    @Composable
    override fun Render(
        widget: LiteMapWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            BaseContent(widget)
            if (widget.showNavOverlay) {
                NavOverlay(auxiliaryUiState.navigation, widget.hideNavWhenIdle)
            }
        }
    }

    /**
     * The checks run in order, so placeholder mode wins over everything. For example, a preview of
     * a build with no API key shows the "Lite map" placeholder, not MissingMapsApiKeyOverlay, and
     * a null repository also never reaches the key check.
     */
    @Composable
    private fun BaseContent(widget: LiteMapWidget) {
        val locationRepository = LocalLocationRepository.current
        val inspectionMode = LocalInspectionMode.current
        val placeholders = inspectionMode || LocalMapPlaceholders.current
        when {
            placeholders || locationRepository == null -> Placeholder("Lite map")
            !LocalMapsApiKeyPresent.current -> MissingMapsApiKeyOverlay()
            else -> LiveRender(widget, locationRepository)
        }
    }

    /**
     * Floating turn-by-turn chip over the map. Shows the current maneuver while navigating; when
     * idle it shows an empty chip unless [hideWhenIdle] is set.
     */
    @Composable
    private fun BoxScope.NavOverlay(navigation: NavigationState?, hideWhenIdle: Boolean) {
        // Returning here emits nothing, so the map stays fully visible while no navigation is
        // active and hiding is requested.
        if (navigation == null && hideWhenIdle) return
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(6.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
            shadowElevation = 0.dp,
        ) {
            // With no navigation but hiding off, an empty padded Box still gives the Surface a
            // small visible size, which yields the empty chip.
            if (navigation == null) {
                Box(modifier = Modifier.padding(6.dp))
            } else {
                // Passes false for both instruction and ETA, leaving only the maneuver content
                // inside the chip.
                NavManeuverContent(
                    state = navigation,
                    showInstruction = false,
                    showEta = false,
                    modifier = Modifier.padding(6.dp),
                )
            }
        }
    }

    @Composable
    private fun LiveRender(widget: LiteMapWidget, locationRepository: LocationRepository) {
        val context = LocalContext.current
        // remember keyed on context caches the permission result, so it is read again only when
        // the context changes, not on every recomposition.
        val hasPermission = remember(context) { hasLocationPermission(context) }

        // Keyed on hasPermission, so a change in that value disposes the old effect and runs a new
        // one. start runs only with permission, while onDispose always calls stop when the effect
        // leaves or restarts.
        DisposableEffect(hasPermission) {
            if (hasPermission) locationRepository.start()
            onDispose {
                locationRepository.stop()
            }
        }

        // collectAsStateWithLifecycle gathers fixes only while the lifecycle is at least STARTED
        // and keeps the last value otherwise. Each new fix recomposes this function.
        val location = locationRepository.location.collectAsStateWithLifecycle().value
        // A null fix picks its message from the permission flag. Without permission it shows
        // "Location permission needed", and with permission but no fix yet it shows "Waiting for
        // GPS".
        when {
            location == null -> Placeholder(
                if (!hasPermission) "Location permission needed" else "Waiting for GPS",
            )
            else -> LiveMap(widget, location, context)
        }
    }

    @Composable
    private fun LiveMap(widget: LiteMapWidget, location: Location, context: Context) {
        // Recomputed on every recomposition, so the marker and the circle follow each fix even
        // when the camera does not.
        val position = LatLng(location.latitude, location.longitude)
        // The initializer runs once per composition of this state, so without followLocation the
        // camera stays at the first fix it received.
        val cameraPositionState = rememberCameraPositionState {
            this.position = liteCameraPosition(location, widget.zoom, widget.bearingUp)
        }
        if (widget.followLocation) {
            // Keyed on location, so each new fix restarts the effect and recentres the camera. A
            // change to zoom or bearingUp alone is applied only when the next fix arrives.
            LaunchedEffect(location) {
                cameraPositionState.position = liteCameraPosition(location, widget.zoom, widget.bearingUp)
            }
        }

        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            // Lite mode is a single rendered bitmap: no gestures, but the map layer (and any
            // Marker/Circle) still draw.
            googleMapOptionsFactory = { GoogleMapOptions().liteMode(true) },
            properties = MapProperties(mapType = widget.mapStyle.toMapType()),
            // All map UI controls and gestures off.
            uiSettings = MapUiSettings(false, false, false, false, false, false, false, false, false, false),
            // Tap opens full Google Maps at the tapped point.
            onMapClick = { tapped -> openGoogleMapsAt(context, tapped.latitude, tapped.longitude) },
        ) {
            if (widget.showRiderMarker) {
                // The MarkerState is remembered once and only its position is updated, so the same
                // marker moves instead of being recreated. Turning the marker off and on creates a
                // fresh state.
                val markerState = remember { MarkerState(position = position) }
                markerState.position = position
                Marker(
                    state = markerState,
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                )
            }
            if (widget.showAccuracyCircle) {
                // Location accuracy and Circle radius are both in metres, so an accuracy of 12.5f
                // draws a circle 12.5 m across from the centre to the edge.
                Circle(center = position, radius = location.accuracy.toDouble())
            }
        }
    }

    /**
     * Only the dropdown's expanded flag is held here. Every other value is read from the widget,
     * so the controls show whatever configuration the caller passes back after onWidgetChange.
     */
    @Composable
    override fun RenderSettings(widget: LiteMapWidget, onWidgetChange: (LiteMapWidget) -> Unit) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Follow location", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.followLocation,
                    onCheckedChange = { onWidgetChange(widget.copy(followLocation = it)) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bearing up", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.bearingUp,
                    onCheckedChange = { onWidgetChange(widget.copy(bearingUp = it)) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Rider marker", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.showRiderMarker,
                    onCheckedChange = { onWidgetChange(widget.copy(showRiderMarker = it)) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Accuracy circle", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.showAccuracyCircle,
                    onCheckedChange = { onWidgetChange(widget.copy(showAccuracyCircle = it)) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Navigation overlay", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.showNavOverlay,
                    onCheckedChange = { onWidgetChange(widget.copy(showNavOverlay = it)) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hide nav when idle", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.hideNavWhenIdle,
                    onCheckedChange = { onWidgetChange(widget.copy(hideNavWhenIdle = it)) },
                )
            }
            // Local UI state that is not part of the widget. It is reset when this settings panel
            // leaves composition.
            var styleExpanded by remember { mutableStateOf(false) }
            // Options and the lookup both come from MapWidgetStyle.entries by name, so first
            // always finds a match for a chosen option. The menu closes before the change is
            // reported.
            ResponsiveDropdownSetting(
                label = "Map style",
                currentValue = widget.mapStyle.name,
                expanded = styleExpanded,
                onExpandedChange = { styleExpanded = it },
                options = MapWidgetStyle.entries.map { it.name },
                onOptionSelected = { name ->
                    styleExpanded = false
                    val style = MapWidgetStyle.entries.first { it.name == name }
                    onWidgetChange(widget.copy(mapStyle = style))
                },
            )
            Text("Zoom")
            // onValueChange fires on every drag step, so a single drag sends many widget copies,
            // each with an intermediate zoom between 10 and 19.
            Slider(
                value = widget.zoom,
                onValueChange = { onWidgetChange(widget.copy(zoom = it)) },
                valueRange = 10f..19f,
            )
            Text(
                "Traffic, 3D buildings and the blue-dot layer need the interactive Map widget.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * The test tag is the same for all three messages, so tests can detect the placeholder state
     * without matching its text.
     */
    @Composable
    private fun Placeholder(text: String) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag("lite-map-placeholder")
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null content description, accessibility services read only the text below,
            // not the icon.
            Icon(
                imageVector = Icons.Filled.Map,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Camera for a lite map centred on [location] at [zoom]. With [bearingUp] the map turns so the
 * direction of travel points up; otherwise north is up.
 */
internal fun liteCameraPosition(location: Location, zoom: Float, bearingUp: Boolean): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(location.latitude, location.longitude))
        .zoom(zoom)
        .bearing(if (bearingUp) location.bearing else 0f)
        .build()

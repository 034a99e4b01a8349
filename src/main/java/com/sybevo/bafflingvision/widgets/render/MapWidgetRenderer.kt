/*
 * Renders the map widget and its settings panel. Render chooses a drawn thumbnail, a missing-key
 * overlay or the live path. LiveRender starts the location repository, asks
 * rememberEffectiveLiteMode whether this widget may hold a full map surface from the registry, and
 * shows a text placeholder until a fix arrives. LiveMap then builds a GoogleMap keyed on that
 * effective lite mode. A MapFollowState is shared by the gesture watcher, the per-fix recenter
 * effect and the recenter button. RenderSettings changes the widget only by passing edited copies
 * to onWidgetChange.
 */
package com.sybevo.bafflingvision.widgets.render

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.sybevo.bafflingvision.gmaps.LocalInteractiveMapRegistry
import com.sybevo.bafflingvision.gmaps.LocalMapPlaceholders
import com.sybevo.bafflingvision.gmaps.LocalMapsApiKeyPresent
import com.sybevo.bafflingvision.gmaps.MissingMapsApiKeyOverlay
import com.sybevo.bafflingvision.gmaps.openGoogleMapsAt
import com.sybevo.bafflingvision.location.LocalLocationRepository
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.ResponsiveDropdownSetting
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.MapWidget
import com.sybevo.bafflingvision.widgets.model.MapWidgetStyle
import kotlinx.coroutines.launch

/**
 * The drawn thumbnail and the text placeholder both carry this tag, so a test that finds it cannot
 * tell which of the two is showing.
 */
const val MAP_WIDGET_PLACEHOLDER_TAG = "map-placeholder"
/**
 * Sits on the recenter button, so it is present only while that button is composed.
 */
const val MAP_WIDGET_RECENTER_TAG = "map-recenter"

/**
 * The BoxScope receiver supplies align, which pins the button to the bottom-end corner of the
 * map's Box. When visible is false nothing is composed, so the tag is absent too.
 */
@Composable
fun BoxScope.RecenterButton(
    visible: Boolean,
    onClick: () -> Unit,
) {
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
 * The crosshair icon drawn inside the recenter button.
 */
@Composable
fun RecenterIcon(modifier: Modifier = Modifier) {
    // The "Recenter" description is what accessibility services and semantics-based tests read for
    // the button.
    Icon(
        imageVector = Icons.Filled.MyLocation,
        contentDescription = "Recenter",
        modifier = modifier,
    )
}

/**
 * The when has no else branch, so adding a MapWidgetStyle constant fails compilation here until it
 * is mapped. Each style maps to the MapType of the same name.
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
    // Either grant is enough, so true does not imply fine location. The fine check runs first and
    // short-circuits the coarse one.
    return ContextCompat.checkSelfPermission(context, finePerm) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, coarsePerm) == PackageManager.PERMISSION_GRANTED
}

/**
 * One stateless object serves every map widget. Per-widget state lives in the composition as
 * remembered values and effects keyed on the widget's id and settings.
 */
object MapWidgetRenderer : WidgetRenderer<MapWidget> {

    @Composable
    override fun Render(
        widget: MapWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // We never instantiate the map unless a LocationRepository is available
        // AND we're not in inspection mode or showing map placeholders.
        val repo = LocalLocationRepository.current
        // The placeholders flag from the composition local forces the thumbnail at runtime too,
        // just as the IDE preview does.
        val isPreview = LocalInspectionMode.current || LocalMapPlaceholders.current
        // Branch order matters. Preview mode or a missing repository wins over the key check, so
        // an inspection-mode preview without an API key still shows the thumbnail rather than the
        // overlay.
        when {
            isPreview || repo == null -> MapPreviewThumbnail()
            // Reached only with a repository present outside preview, so a missing key never
            // starts location updates.
            !LocalMapsApiKeyPresent.current -> MissingMapsApiKeyOverlay()
            else -> LiveRender(widget = widget, repo = repo)
        }
    }

    /**
     * Both a repository and an API key are present here, because Render's when guarantees them.
     */
    @Composable
    private fun LiveRender(widget: MapWidget, repo: LocationRepository) {
        val context = LocalContext.current
        // Checked once per context. A permission granted while this stays composed is not seen
        // until the context changes or the composable re-enters composition, and the effect below
        // is keyed on this value.
        val hasPermission = remember(context) { hasLocationPermission(context) }

        // Start collecting as soon as the composable enters composition
        // (when permission is granted) and release the repository on dispose.
        DisposableEffect(hasPermission) {
            // Without permission start is skipped, but stop still runs on dispose. When
            // hasPermission changes, the old effect's stop runs before the new start.
            if (hasPermission) repo.start()
            onDispose { repo.stop() }
        }

        // Full GoogleMap surfaces are a scarce resource (see InteractiveMapRegistry);
        // a widget without a slot falls back to lite mode.
        val liteMode = rememberEffectiveLiteMode(widget)

        // Collection follows the lifecycle, so fixes stop arriving while the host is below
        // started. Null means no fix has been received yet.
        val location by repo.location.collectAsStateWithLifecycle()
        when (val loc = location) {
            // Without permission the repository is not started here, so the permission hint
            // replaces the GPS one.
            null -> Placeholder(
                hint = if (!hasPermission) "Location permission needed"
                else "Waiting for GPS"
            )
            else -> LiveMap(
                widget = widget,
                location = loc,
                liteMode = liteMode,
                hasPermission = hasPermission,
            )
        }
    }

    /**
     * Arbitrates the scarce full-`GoogleMap`-surface budget; see
     * [com.sybevo.bafflingvision.gmaps.InteractiveMapRegistry].
     * Returns the **effective** lite mode: a non-lite widget is only in "full" mode if
     * it owns an active slot. Without a registry, `widget.liteMode` is used as is.
     */
    @Composable
    private fun rememberEffectiveLiteMode(widget: MapWidget): Boolean {
        val registry = LocalInteractiveMapRegistry.current
        // Explicit lite widgets and setups without a registry never register, so they take no
        // slot. Because this return comes before the DisposableEffect, switching a widget to lite
        // mode removes that effect, and its onDispose unregisters the widget.
        if (widget.liteMode || registry == null) return widget.liteMode

        val widgetId = widget.id
        // Keyed on registry and id, so a changed id first runs the old effect's unregister for the
        // previous id and then registers the new one. Leaving composition releases the slot.
        DisposableEffect(registry, widgetId) {
            registry.register(widgetId)
            onDispose { registry.unregister(widget.id) }
        }

        // Ownership is read on every recomposition so a promoted/demoted map
        // switches its renderer.
        val hasActiveSlot = registry.ownsFullSurface(widgetId)
        // Reruns only when the id or ownership changes, so the degraded message is logged once per
        // demotion rather than on every recomposition. Gaining a slot runs it with true, which
        // logs nothing.
        LaunchedEffect(widgetId, hasActiveSlot) {
            logLiteModeDegraded(hasActiveSlot, widget)
        }

        // A non-lite widget whose id owns a slot gets false and renders a full map. One that
        // registered without owning a slot gets true and renders lite.
        return !hasActiveSlot
    }

    /**
     * Called only with a non-null fix. The liteMode passed in is the effective value from
     * rememberEffectiveLiteMode, not widget.liteMode.
     */
    @Composable
    private fun LiveMap(
        widget: MapWidget,
        location: Location,
        liteMode: Boolean,
        hasPermission: Boolean,
    ) {
        // Recomputed on each recomposition from the latest fix. The follow effect and the recenter
        // click both read this value.
        val center = LatLng(location.latitude, location.longitude)
        // Two UX modes: following keeps the camera on the current location;
        // free roaming lets the user pan/zoom around.
        val follow = remember(widget.followLocation) { MapFollowState(widget.followLocation) }
        // The scope is tied to this composable, so a recenter animation launched from a click is
        // cancelled if the map leaves composition.
        val scope = rememberCoroutineScope()

        val context = LocalContext.current
        // Switching between lite and full rebuilds the map and its camera state.
        key(liteMode) {
            // The init block runs only when the state is created, so later zoom settings do not
            // move an existing camera. A lite/full switch creates a new state at center and
            // widget.zoom, and the user's earlier pan and zoom are lost.
            val cameraPositionState = rememberCameraPositionState {
                position = CameraPosition.fromLatLngZoom(center, widget.zoom)
            }
            // Watch the camera for user-initiated moves (interactive maps only).
            if (!liteMode) {
                // Keyed on the camera state and the follow state, so it restarts when either is
                // recreated. Lite maps skip it because their gestures are disabled below.
                LaunchedEffect(cameraPositionState, follow) {
                    watchUserGestures(cameraPositionState, follow)
                }
            }
            // Follow mode: recenter on every location tick.
            if (follow.following) {
                // Keyed on the Location object, so each new fix cancels any running animation and
                // starts one toward the new center. Once following turns off, the effect leaves
                // composition.
                LaunchedEffect(location) {
                    animateCameraToLatLng(cameraPositionState, center)
                }
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // GoogleMapOptions are applied when the map view is created, which is why lite
                // mode is fixed per key block above rather than changed on a live map.
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    googleMapOptionsFactory = {
                        GoogleMapOptions().liteMode(liteMode)
                    },
                    properties = MapProperties(
                        // My-location dot requires runtime permission; only enable
                        // it on the interactive map when granted.
                        isMyLocationEnabled = !liteMode && hasPermission,
                        mapType = widget.mapStyle.toMapType(),
                    ),
                    uiSettings = MapUiSettings(
                        compassEnabled = false,
                        indoorLevelPickerEnabled = false,
                        mapToolbarEnabled = false,
                        myLocationButtonEnabled = false,
                        rotationGesturesEnabled = false,
                        // Pan and zoom gestures only on the interactive surface.
                        scrollGesturesEnabled = !liteMode,
                        scrollGesturesEnabledDuringRotateOrZoom = false,
                        tiltGesturesEnabled = false,
                        zoomControlsEnabled = false,
                        zoomGesturesEnabled = !liteMode,
                    ),
                    // Long-press opens Google Maps at that point.
                    onMapLongClick = { latLng ->
                        openGoogleMapsAt(context, latLng.latitude, latLng.longitude)
                    },
                ) {
                    // Lite maps have the my-location layer off, so a marker stands in for the
                    // current position.
                    if (liteMode) {
                        // Lite mode shows an explicit default marker at the location.
                        val markerState = remember { MarkerState(position = center) }
                        // The remembered state keeps a single marker, and assigning position on
                        // each recomposition moves it with new fixes instead of replacing it.
                        markerState.position = center
                        Marker(state = markerState, icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    }
                    // Full-mode puck = SDK's blue-dot (enabled via
                    // `isMyLocationEnabled` in MapProperties above).
                }
                // Show the recenter button whenever we're not already following.
                RecenterButton(
                    visible = follow.showRecenter,
                    onClick = {
                        follow.onRecenter()
                        // If followLocation is OFF, animate to the latest fix here;
                        // otherwise the per-location `LaunchedEffect` above recenters.
                        if (!widget.followLocation) {
                            // Launched on the remembered scope because onClick is not a suspend
                            // context. The center used is the one from the composition that built
                            // this lambda.
                            scope.launch {
                                animateCameraToLatLngOnRecenter(cameraPositionState, center)
                            }
                        }
                    },
                )
            }
        }
    }

    /** Static map-like thumbnail; no live [com.google.android.gms.maps.MapView]. */
    @Composable
    private fun MapPreviewThumbnail() {
        // Fixed palette, independent of the Material theme.
        val bg = Color(0xFFE8E4D9)
        val block = Color(0xFFC5D9A4)
        val blockAlt = Color(0xFFA8C8D8)
        val grid = Color(0xFFFAFAFA)
        val road = Color(0xFFF0E6C8)
        val pin = Color(0xFF4285F4)
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag(MAP_WIDGET_PLACEHOLDER_TAG)
                .semantics { contentDescription = "Map preview" },
        ) {
            // Every coordinate is a fraction of the canvas size, so the drawing scales with the
            // widget. Later draws paint over earlier ones, giving the order background, blocks,
            // grid, roads and dot.
            val w = size.width
            val h = size.height
            drawRect(color = bg)
            // Soft city blocks
            drawRoundRect(
                color = block,
                topLeft = Offset(w * 0.08f, h * 0.12f),
                size = Size(w * 0.28f, h * 0.22f),
                cornerRadius = CornerRadius(w * 0.02f),
            )
            drawRoundRect(
                color = block,
                topLeft = Offset(w * 0.62f, h * 0.58f),
                size = Size(w * 0.30f, h * 0.28f),
                cornerRadius = CornerRadius(w * 0.02f),
            )
            drawRoundRect(
                color = blockAlt,
                topLeft = Offset(w * 0.72f, h * 0.08f),
                size = Size(w * 0.22f, h * 0.18f),
                cornerRadius = CornerRadius(w * 0.04f),
            )
            // Faint grid
            val gridStroke = (w * 0.012f).coerceIn(1.5f, 3f)
            // The stroke is 1.2% of width clamped to 1.5–3 px, so 200 px gives 2.4 and 400 px
            // gives 4.8 clamped to 3. Indices 1 to 4 at i/5 draw four interior lines, splitting
            // the canvas into five bands with no edge lines.
            for (i in 1..4) {
                val x = w * i / 5f
                drawLine(
                    color = grid,
                    start = Offset(x, 0f),
                    end = Offset(x, h),
                    strokeWidth = gridStroke,
                )
            }
            for (i in 1..4) {
                val y = h * i / 5f
                drawLine(
                    color = grid,
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = gridStroke,
                )
            }
            // Dummy roads
            val roadStroke = (w * 0.028f).coerceIn(3.0f, 7.0f)
            // Road width is 2.8% of width clamped to 3–7 px, so 200 px gives 5.6. This road slopes
            // slightly down across the full width, and the next runs from 35% along the top to 55%
            // along the bottom.
            drawLine(
                color = road,
                start = Offset(0f, h * 0.42f),
                end = Offset(w, h * 0.48f),
                strokeWidth = roadStroke,
            )
            drawLine(
                color = road,
                start = Offset(w * 0.35f, 0f),
                end = Offset(w * 0.55f, h),
                strokeWidth = roadStroke,
            )
            // Location dot
            val cx = w * 0.5f
            val cy = h * 0.5f
            // The radius uses the shorter side, clamped to 6–14 px. A 200 by 100 canvas gives 6,
            // and 400 by 400 gives 24 clamped to 14. The white centre is 35% of it.
            val dotR = (minOf(w, h) * 0.06f).coerceIn(6f, 14f)
            drawCircle(
                color = pin,
                radius = dotR,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = Color.White,
                radius = dotR * 0.35f,
                center = Offset(cx, cy),
            )
        }
    }

    @Composable
    private fun Placeholder(hint: String) {
        // Carries the thumbnail's test tag. The icon has a null content description, so the hint
        // text is what accessibility reads.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag(MAP_WIDGET_PLACEHOLDER_TAG)
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Map,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Holds no state apart from the dropdown's expanded flag. Each control passes onWidgetChange a
     * copy of widget with one field changed, and the shown values update only when the caller
     * passes the new widget back in.
     */
    @Composable
    override fun RenderSettings(widget: MapWidget, onWidgetChange: (MapWidget) -> Unit) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Turning this off makes LiveRender register the widget with the interactive map
                // registry. Whether it actually gets a full map depends on owning a slot.
                Text("Lite mode", modifier = Modifier.weight(1f))
                Switch(
                    checked = widget.liteMode,
                    onCheckedChange = { onWidgetChange(widget.copy(liteMode = it)) },
                )
            }
            Text(
                "Lite mode is a cheap static snapshot. Turn it off for an " +
                    "interactive map you can pan and zoom (one per layout). " +
                    "Keep it on when using a map background.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text("Zoom")
            // The slider runs from 10 to 19. Its value is the camera's starting zoom, which
            // applies only when LiveMap creates a camera state.
            Slider(
                value = widget.zoom,
                onValueChange = { onWidgetChange(widget.copy(zoom = it)) },
                valueRange = 10f..19f,
            )
            // This flag is local UI state that resets to collapsed after a selection. Being plain
            // remember, it is not kept across configuration changes.
            var expanded by remember { mutableStateOf(false) }
            // The options and the lookup both come from MapWidgetStyle.entries by name, so first
            // always finds the selected style.
            ResponsiveDropdownSetting(
                label = "Map style",
                currentValue = widget.mapStyle.name,
                expanded = expanded,
                onExpandedChange = { expanded = it },
                options = MapWidgetStyle.entries.map { it.name },
                onOptionSelected = { selectedName ->
                    expanded = false
                    val selected = MapWidgetStyle.entries.first { it.name == selectedName }
                    onWidgetChange(widget.copy(mapStyle = selected))
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Follow location", modifier = Modifier.weight(1f))
                // Changing this recreates the MapFollowState in LiveMap, because that state is
                // remembered against followLocation.
                Switch(
                    checked = widget.followLocation,
                    onCheckedChange = { onWidgetChange(widget.copy(followLocation = it)) },
                )
            }
            Text(
                "Long-press the map to open that spot in the Google Maps app.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

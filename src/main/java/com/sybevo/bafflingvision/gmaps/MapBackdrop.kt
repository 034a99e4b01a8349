/*
 * Chooses and draws a map backdrop. It shows a drawn block sketch in inspection mode or when no
 * location repository is provided, and a missing-key overlay when no Maps API key is present.
 * Otherwise it shows a live Google Map that cannot be touched and whose camera follows the
 * repository's location fixes. Location updates start only while permission is granted and are
 * stopped when the effect is disposed. Until the first fix arrives, the same Canvas sketch stands
 * in for the map, sized in square blocks taken from the shorter edge.
 */
package com.sybevo.bafflingvision.gmaps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import com.sybevo.bafflingvision.location.LocalLocationRepository
import com.sybevo.bafflingvision.location.LocationRepository
import kotlin.ranges.coerceIn

/** Camera zoom level for the live map backdrop. */
internal const val MAP_BACKDROP_ZOOM = 17f

/** Minimum speed (m/s) at which the fix's bearing rotates the camera. */
private const val BEARING_SPEED_THRESHOLD_MPS = 0.5f

/** Test tag on the neutral placeholder shown where the live map will render. */
const val MAP_BACKDROP_PLACEHOLDER_TAG = "map-backdrop-placeholder"

/**
 * Live Google Maps backdrop.
 *
 * Shows a neutral placeholder in inspection mode or when no [LocalLocationRepository] is provided,
 * and an overlay when the Maps API key is missing.
 */
@Composable
fun MapBackdrop(modifier: Modifier = Modifier) {
  // The checks run in order: inspection, then repository, then key. A preview or a screen without
  // a repository therefore gets the sketch and never reaches the key overlay.
  val inspection = LocalInspectionMode.current
  if (inspection) {
    MapBackdropPlaceholder(modifier = modifier)
    return
  }

  val locationRepository = LocalLocationRepository.current
  if (locationRepository == null) {
    MapBackdropPlaceholder(modifier = modifier)
    return
  }

  if (!LocalMapsApiKeyPresent.current) {
    MissingMapsApiKeyOverlay(modifier = modifier)
    return
  }

  LiveMapBackdrop(locationRepository, modifier = modifier)
}

/**
 * Runs only after a repository and an API key are known to exist. It ties the repository's start
 * and stop to the permission state and turns location fixes into camera moves.
 */
@Composable
private fun LiveMapBackdrop(
  locationRepository: LocationRepository,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  val hasPermission = rememberHasLocationPermission(context)

  // Keyed on hasPermission, so a change disposes the old effect (calling stop) before start can
  // run again. Stop is called on dispose even when start was never called because permission was
  // missing.
  DisposableEffect(hasPermission) {
    if (hasPermission) locationRepository.start()
    onDispose { locationRepository.stop() }
  }

  // The value is null until a fix is emitted, and it is only collected while the lifecycle is at
  // least STARTED.
  val location by locationRepository.location.collectAsStateWithLifecycle()
  val target = location?.let { LatLng(it.latitude, it.longitude) }

  Box(modifier = modifier.fillMaxSize()) {
    if (target != null) {
      // The initializer runs only on first composition, so the map opens already centred on the
      // first fix. Every later fix is handled by the animated effect below.
      val cameraPositionState =
        rememberCameraPositionState {
          position = CameraPosition.fromLatLngZoom(target, MAP_BACKDROP_ZOOM)
        }

      // Each new location value restarts this effect, which cancels any camera animation still
      // running from the previous fix.
      LaunchedEffect(location) {
        val fix = location ?: return@LaunchedEffect
        val nextTarget = LatLng(fix.latitude, fix.longitude)
        // A fix with a bearing of 90 at 1.2 m/s turns the camera to 90. At 0.3 m/s, or with no
        // bearing, the camera keeps its current bearing, so a walker standing still does not see
        // the map spin.
        val bearing =
          if (fix.hasBearing() && fix.speed >= BEARING_SPEED_THRESHOLD_MPS) {
            fix.bearing
          } else {
            cameraPositionState.position.bearing
          }
        cameraPositionState.animate(
          CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
              .target(nextTarget)
              .zoom(MAP_BACKDROP_ZOOM)
              .bearing(bearing)
              .build(),
          ),
        )
      }

      // Every gesture and control is off, so the camera moves only through the effect above. The
      // my-location layer is enabled only when permission is held.
      GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties =
          MapProperties(
            isMyLocationEnabled = hasPermission,
            mapType = MapType.NORMAL,
          ),
        uiSettings =
          MapUiSettings(
            compassEnabled = false,
            indoorLevelPickerEnabled = false,
            mapToolbarEnabled = false,
            myLocationButtonEnabled = false,
            rotationGesturesEnabled = false,
            scrollGesturesEnabled = false,
            scrollGesturesEnabledDuringRotateOrZoom = false,
            tiltGesturesEnabled = false,
            zoomControlsEnabled = false,
            zoomGesturesEnabled = false,
          ),
      )
    } else {
      // Shown before the first fix arrives. It needs no modifier because the enclosing Box already
      // fills the space.
      MapBackdropPlaceholder()
    }

    // The banner is drawn last, so it sits on top of both the live map and the sketch.
    if (!hasPermission) {
      Surface(
        modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
      ) {
        Text(
          text = "Allow location to center the map.",
          modifier = Modifier.padding(8.dp),
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.labelSmall,
        )
      }
    }
  }
}

/**
 * Evaluated once per context. A permission granted later is not seen until the context changes or
 * this composable re-enters composition.
 */
@Composable
private fun rememberHasLocationPermission(context: Context): Boolean =
  remember(context) {
    hasLocationPermission(context)
  }

/**
 * Either fine or coarse location is enough to count as permitted.
 */
private fun hasLocationPermission(context: Context): Boolean =
  ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
    PackageManager.PERMISSION_GRANTED ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

@Composable
private fun MapBackdropPlaceholder(modifier: Modifier = Modifier) {
  // The test tag and content description let tests and accessibility services find the
  // placeholder.
  Box(
    modifier =
      modifier
        .fillMaxSize()
        .testTag(MAP_BACKDROP_PLACEHOLDER_TAG)
        .semantics {
          contentDescription = "Map backdrop preview"
        },
  ) {
    MapBackdropSketch(modifier = Modifier.fillMaxSize())
  }
}

internal const val MAP_SKETCH_TAG = "map-sketch"

/** Blocks per short edge; same block size for width and height (square, not width/height slices). */
private const val MAP_SKETCH_BLOCKS_ON_SHORT_EDGE = 5f

/**
 * The short edge is split into five square blocks. For example, 1000×600 gives 600 / 5 = 120 per
 * block.
 */
internal fun mapSketchBlockSize(
  width: Float,
  height: Float,
): Float = minOf(width, height) / MAP_SKETCH_BLOCKS_ON_SHORT_EDGE

/** Editor background: water, parks, and roads — same treatment as the live-map placeholder. */
@Composable
fun MapSketch(modifier: Modifier = Modifier) {
  // The tag is added after the caller's modifier, so callers keep their own modifiers.
  MapBackdropSketch(modifier = modifier.testTag(MAP_SKETCH_TAG))
}

/** Labeled map backdrop slot for the preview editor background. */
@Composable
fun MapBackgroundEditorPlaceholder(modifier: Modifier = Modifier) {
  // A centred label is drawn over the sketch.
  Box(modifier = modifier.fillMaxSize()) {
    MapSketch(modifier = Modifier.fillMaxSize())
    Text(
      text = "Google Maps",
      modifier = Modifier.align(Alignment.Center).padding(8.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelLarge,
    )
  }
}

/** Block sketch of a map: land, parks, water, streets, roads, and a location pin. */
@Composable
private fun MapBackdropSketch(modifier: Modifier = Modifier) {
  // These colours are fixed and do not follow the theme.
  val land = Color(0xFFE8E4D9)
  val park = Color(0xFFC5D9A4)
  val water = Color(0xFFA8C8D8)
  val grid = Color(0xFFFAFAFA)
  val road = Color(0xFFF0E6C8)
  val pin = Color(0xFF4285F4)

  Canvas(modifier = modifier) {
    val w = size.width
    val h = size.height
    // Without this guard a zero edge would make the block size 0, and the grid loops would never
    // advance.
    if (w <= 0f || h <= 0f) return@Canvas

    val shortEdge = minOf(w, h)
    val u = mapSketchBlockSize(w, h)

    // Fills the whole area with land before parks, water, grid, roads and pin are painted over it
    // in that order.
    drawRect(color = land)

    // Parks and water blocks
    drawRoundRect(
      color = park,
      topLeft = Offset(w * 0.08f, h * 0.12f),
      size = Size(u * 1.5f, u * 1.1f),
      cornerRadius = CornerRadius(u * 0.1f),
    )
    drawRoundRect(
      color = park,
      topLeft = Offset(w * 0.62f, h * 0.62f),
      size = Size(u * 1.6f, u * 1.4f),
      cornerRadius = CornerRadius(u * 0.1f),
    )
    drawRoundRect(
      color = water,
      topLeft = Offset(w * 0.72f, h * 0.08f),
      size = Size(u * 1.2f, u * 0.9f),
      cornerRadius = CornerRadius(u * 0.2f),
    )

    // Street grid (aligned to square blocks)
    val gridStroke = (u * 0.06f).coerceIn(1.5f, 3f)
    // Clamped so strokes stay visible on small canvases and thin on large ones. With a block size
    // of 120 the grid stroke becomes 3 and the road stroke 7. With a block size of 20 they become
    // 1.5 and 3.
    val roadStroke = (u * 0.14f).coerceIn(3f, 7f)

    // Lines start one block in, and only positions strictly below the edge are drawn, so no line
    // lies on the borders. For 1000×600 this gives vertical lines at 120 through 960 (eight lines)
    // and horizontal lines at 120 through 480 (four lines).
    var x = u
    while (x < w) {
      drawLine(grid, Offset(x, 0f), Offset(x, h), strokeWidth = gridStroke)
      x += u
    }
    var y = u
    while (y < h) {
      drawLine(grid, Offset(0f, y), Offset(w, y), strokeWidth = gridStroke)
      y += u
    }

    // Two major roads (diagonal + horizontal)
    drawLine(
      color = road,
      start = Offset(0f, h * 0.42f),
      end = Offset(w, h * 0.48f),
      strokeWidth = roadStroke,
    )
    // The roads are drawn after the grid so they cover it. This one runs from 35% of the width at
    // the top to 55% at the bottom.
    drawLine(
      color = road,
      start = Offset(w * 0.35f, 0f),
      end = Offset(w * 0.55f, h),
      strokeWidth = roadStroke,
    )

    // “You are here” pin
    val pinR = (shortEdge * 0.06f).coerceIn(6f, 14f)
    // The pin radius is 6% of the short edge, clamped to between 6 and 14. A 600 short edge gives
    // 36, which is clamped to 14, and the pin is always centred.
    val cx = w * 0.5f
    val cy = h * 0.5f
    drawCircle(color = pin, radius = pinR, center = Offset(cx, cy))
    // The white centre is 35% of the pin radius, for example 4.9 when the radius is 14.
    drawCircle(color = Color.White, radius = pinR * 0.35f, center = Offset(cx, cy))
  }
}

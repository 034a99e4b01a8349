package com.sybevo.bafflingvision.ui.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.rememberAsyncImagePainter
import com.sybevo.bafflingvision.gmaps.LocalMapPlaceholders
import com.sybevo.bafflingvision.gmaps.MapSketch
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutBackgroundType
import com.sybevo.bafflingvision.layouts.normalized
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.getEditorDefaults
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.ui.DashboardWidgetCard
import java.io.File

/** Test tag of the preview's root box. */
const val LAYOUT_LIVE_PREVIEW_TAG = "layout-live-preview"

/**
 * Live miniature of a [DashboardLayout]: the primary page's background
 * (color, a map sketch, or an image drawn at 70% opacity) with its widgets
 * overlaid in their saved positions and sizes, using editor default state
 * instead of live data.
 *
 * Fills the space its parent gives it.
 */
@Composable
fun LayoutLivePreview(
    layout: DashboardLayout,
    resolveBackgroundImageFile: (String) -> File?,
    modifier: Modifier = Modifier,
) {
    // Normalized first, so the primary page is read from the normalized layout.
    val page = layout.normalized().primaryPage
    val background =
        page.backgroundColor?.let { Color(it.toInt()) } ?: MaterialTheme.colorScheme.background
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(LAYOUT_LIVE_PREVIEW_TAG)
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        // A map background takes the place of any background image.
        if (page.backgroundType == LayoutBackgroundType.GOOGLE_MAP) {
            MapSketch(Modifier.fillMaxSize())
        } else {
            page.backgroundImageFileName?.let { fileName ->
                Image(
                    painter = rememberAsyncImagePainter(resolveBackgroundImageFile(fileName)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.7f,
                )
            }
        }
        if (page.widgets.isNotEmpty()) WidgetsMiniature(page.widgets)
    }
}

/**
 * Fits the widgets' bounding box into the parent (one scale for both axes,
 * centered) and draws each widget at its saved position/size through
 * [DashboardWidgetCard] with no-op callbacks.
 *
 * [LocalMapPlaceholders] is enabled only around the widgets drawn here.
 */
@Composable
private fun WidgetsMiniature(widgets: List<DashboardWidget>) {
    // minOf and maxOf throw on an empty list, so callers pass only non-empty lists.
    val originX = widgets.minOf { it.x }
    val originY = widgets.minOf { it.y }
    // The 1f floor avoids dividing by zero when every widget has zero width or height.
    val width = (widgets.maxOf { it.x + it.width } - originX).coerceAtLeast(1f)
    val height = (widgets.maxOf { it.y + it.height } - originY).coerceAtLeast(1f)
    // Fixed editor defaults instead of live motor and auxiliary state.
    val motorState = remember { MotorUiState.getEditorDefaults() }
    val auxiliaryState = remember { AuxiliaryUiState.getEditorDefaults() }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // One factor for both axes keeps widget proportions; the smaller ratio makes the whole
        // bounding box fit. For example, a 300×200 parent and a 600×200 box give min(0.5, 1) =
        // 0.5. The 0.01 floor keeps the scale positive when the parent has zero size.
        val scale = minOf(maxWidth.value / width, maxHeight.value / height)
            .coerceAtLeast(0.01f)
        // Centers the scaled box in the parent. In the example above, the box draws at 300×100, so
        // offsetX = 0 and offsetY = (200 − 100) / 2 = 50.
        val offsetX = ((maxWidth.value - width * scale) / 2f).dp
        val offsetY = ((maxHeight.value - height * scale) / 2f).dp
        // Remembered per scale, so the layer modifier is rebuilt only when the scale changes.
        val scaleModifier = remember(scale) {
            // The layer only scales drawing. The box is still laid out at full bounding-box size,
            // beyond the parent's constraints, so the offset and size stay in unscaled units.
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Scaling from the top-left corner keeps the scaled content anchored at the
                // centering offset; the default center origin would shift it.
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
        Box(
            modifier = Modifier
                .offset(x = offsetX, y = offsetY)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .size(width.dp, height.dp)
                .clip(RectangleShape)
                .then(scaleModifier),
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalMapPlaceholders provides true) {
                // Keying by widget id keeps each card's composition tied to its widget when the
                // list changes.
                widgets.forEach { widget ->
                    key(widget.id) {
                        // Positions are relative to the bounding-box origin, so the top-left-most
                        // widget lands at 0,0.
                        Box(
                            modifier = Modifier
                                .offset(
                                    x = (widget.x - originX).dp,
                                    y = (widget.y - originY).dp,
                                )
                                .size(width = widget.width.dp, height = widget.height.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            DashboardWidgetCard(
                                widget = widget,
                                motorUiState = motorState,
                                auxiliaryUiState = auxiliaryState,
                                onWalkMode = {},
                                onRideModeToggle = {},
                                onAssistChange = {},
                                isEditing = false,
                                isSelected = false,
                                onClick = {},
                                onResize = {},
                                onResizeEnd = {},
                            )
                        }
                    }
                }
            }
        }
    }
}

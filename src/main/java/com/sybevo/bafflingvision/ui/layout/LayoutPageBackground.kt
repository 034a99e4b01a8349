/*
 * Fills the space with a page's background colour, may add a map or a faded image layer, then
 * draws the caller's content on top. The second overload wraps a LayoutRepository as the
 * file-resolving function the first one takes.
 */
package com.sybevo.bafflingvision.ui.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.rememberAsyncImagePainter
import com.sybevo.bafflingvision.gmaps.MapBackdrop
import com.sybevo.bafflingvision.gmaps.MapBackgroundEditorPlaceholder
import com.sybevo.bafflingvision.layouts.LayoutBackgroundType
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import java.io.File

@Composable
fun LayoutPageBackground(
    page: LayoutPage?,
    resolveBackgroundImageFile: (String) -> File,
    modifier: Modifier = Modifier,
    isEditor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The stored colour is turned into an Int and read as packed ARGB. A null page or a null
    // colour falls back to the theme background.
    val backgroundColor =
        if (page?.backgroundColor != null) {
            Color(page.backgroundColor.toInt())
        } else {
            null
        } ?: MaterialTheme.colorScheme.background

    val isGoogleMapBackground = page?.backgroundType == LayoutBackgroundType.GOOGLE_MAP

    Box(
        modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branches are tried in order, so a map background wins over an image file name, and the
        // editor gets a placeholder in place of the live map. When no branch matches, only the
        // colour shows.
        when {
            isGoogleMapBackground && isEditor -> {
                MapBackgroundEditorPlaceholder(Modifier.fillMaxSize())
            }
            isGoogleMapBackground -> {
                MapBackdrop(Modifier.fillMaxSize())
            }
            page?.backgroundImageFileName != null -> {
                val painter = rememberAsyncImagePainter(
                    model = resolveBackgroundImageFile(page.backgroundImageFileName),
                )
                // Crop fills the box and keeps the aspect ratio. Alpha 0.7 lets the colour show
                // through.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.7f
                )
            }
        }
        // The Box draws its children in order, so the content sits above every background layer.
        content()
    }
}

@Composable
fun LayoutPageBackground(
    page: LayoutPage?,
    layoutRepository: LayoutRepository,
    modifier: Modifier = Modifier,
    isEditor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Keying on the repository keeps the same function reference across recompositions until the
    // repository changes.
    val resolveImage = remember(layoutRepository) { layoutRepository::backgroundImageFile }
    LayoutPageBackground(page, resolveImage, modifier, isEditor, content)
}

/*
 * Draws a grid of evenly spaced vertical and horizontal lines across the whole space it is given,
 * stepping from the top-left corner in both directions.
 */
package com.sybevo.bafflingvision.ui.layout

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GridBackground(
    gridSize: Dp = 40.dp,
    gridColor: Color = Color.Gray.copy(alpha = 0.5f),
    strokeWidth: Float = 2f,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val widthPx = size.width
        val heightPx = size.height
        // The dp step becomes pixels at the current screen density, so 40.dp at density 2 gives an
        // 80px step.
        val stepPx = gridSize.toPx()
        var x = 0f
        // The `<=` test adds a line on the far edge when the width is an exact multiple of the
        // step: a width of 400 with an 80px step draws lines at 0, 80, 160, 240, 320 and 400.
        while (x <= widthPx) {
            drawLine(
                color = gridColor,
                start = Offset(x, 0f),
                end = Offset(x, heightPx),
                strokeWidth = strokeWidth,
            )
            x += stepPx
        }
        var y = 0f
        while (y <= heightPx) {
            drawLine(
                color = gridColor,
                start = Offset(0f, y),
                end = Offset(widthPx, y),
                strokeWidth = strokeWidth,
            )
            y += stepPx
        }
    }
}

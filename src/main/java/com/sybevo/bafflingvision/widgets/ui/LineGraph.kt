/*
 * Draws a time series as a single line chart in Compose, with a label for the upper bound and one
 * for the lower bound. LineGraph places each GraphPoint at an x set by its time relative to the
 * earliest and latest times, and at a y set by its value within the min..max range inside vertical
 * padding. The points are joined into one stroked Path, and the two labels sit in the top and
 * bottom corners over the canvas. Two previews render sample series, one varying and one all
 * zeros.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme

@Composable
fun LineGraph(
    data: List<GraphPoint>,
    minValue: Number,
    maxValue: Number,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Dp = 2.dp,
    verticalPadding: Dp = 20.dp,
) {
    // Fewer than two points can't form a line, so nothing is composed, not even the labels.
    if (data.size < 2) return

    val min = minValue.toFloat()
    // The top bound is raised to the largest data value so no point plots above the top padding;
    // maxValue 100 with a point of 120 gives max 120.
    val max = maxValue.toFloat().coerceAtLeast(data.maxOf { it.value.toFloat() })

    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height

            val valueRange = max - min
            val paddingPx = verticalPadding.toPx()
            // Clamped at zero so a canvas shorter than twice the padding can't give a negative
            // draw height, which would flip the line.
            val drawHeight = (height - 2 * paddingPx).coerceAtLeast(0f)

            val minTime = data.minOf { it.time }
            val maxTime = data.maxOf { it.time }
            val timeRange = maxTime - minTime

            val path = Path()
            data.forEachIndexed { index, point ->
                val time = point.time
                // The x value is proportional to time: a point 3000 ms after minTime in a 6000 ms
                // range on a 600 px canvas lands at x 300.
                val value = point.value.toFloat()
                // Map time to X
                val x = if (timeRange > 0L) {
                    ((time - minTime).toFloat() / timeRange) * width
                } else if (data.size <= 1) {
                    width / 2f
                } else {
                    // All timestamps identical: fall back to even spacing
                    (index.toFloat() / (data.size - 1).toFloat()) * width
                }

                // Invert Y for canvas coordinate, offset by padding
                val yNorm = if (valueRange > 0f) (value - min) / valueRange else 0f
                // Canvas y grows downward, so the normalized value is inverted: with min 0, max
                // 100, value 70, padding 20 px and height 200 px, drawHeight is 160 and y = 20 +
                // 0.3 × 160 = 68.
                val y = paddingPx + (1f - yNorm) * drawHeight

                // Points are joined in list order, so the line only runs left to right if the data
                // is sorted by time.
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }

            // The Stroke style draws just the line; a fill would close the path into a shape.
            drawPath(
                path = path,
                color = lineColor,
                style = Stroke(width = strokeWidth.toPx())
            )
        }

        // Shows the raised max, so the label matches the top of the scale actually drawn.
        Text(
            text = max.toString(),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(2.dp),
            color = lineColor,
            style = MaterialTheme.typography.labelSmall
        )

        // Shows minValue as passed, formatted by its own toString.
        Text(
            text = minValue.toString(),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(2.dp),
            color = lineColor,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun LineGraphPreview() {
    // Only differences between times affect x, so the real clock value doesn't change the drawing.
    val now = System.currentTimeMillis()
    BafflingVisionTheme {
        LineGraph(
            listOf(
                GraphPoint(time = now + 0, value = 10),
                GraphPoint(time = now + 1000, value = 50),
                GraphPoint(time = now + 2000, value = 20),
                GraphPoint(time = now + 3000, value = 70),
                GraphPoint(time = now + 4000, value = 30),
                GraphPoint(time = now + 5000, value = 90),
                GraphPoint(time = now + 6000, value = 40)
            ),
            0f,
            100f,
            Modifier
                .fillMaxWidth()
                .height(200.dp)
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun LineGraphPreviewZeros() {
    val now = System.currentTimeMillis()
    BafflingVisionTheme {
        // Every value equals min, so yNorm is 0 and the line runs flat along the bottom padding
        // edge.
        LineGraph(
            listOf(
                GraphPoint(time = now + 0, value = 0),
                GraphPoint(time = now + 1000, value = 0),
                GraphPoint(time = now + 2000, value = 0),
                GraphPoint(time = now + 3000, value = 0),
                GraphPoint(time = now + 4000, value = 0),
                GraphPoint(time = now + 5000, value = 0),
                GraphPoint(time = now + 6000, value = 0)
            ),
            0f,
            100f,
            Modifier
                .fillMaxWidth()
                .height(200.dp)
        )
    }
}

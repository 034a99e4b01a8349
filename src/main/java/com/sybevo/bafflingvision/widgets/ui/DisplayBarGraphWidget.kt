/*
 * Draws a ten-bar level meter: a Canvas paints bars of rising height and lights them from the left
 * in proportion to currentValue over a scale top, and optional labels at the bottom corners show 0
 * and that top. The scale top is computed once and feeds both the fill and the right label.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun DisplayBarGraphWidget(
    currentValue: Double,
    maxValue: Number = 99,
    exponentialIncrease: Boolean = false,
    showMinMax: Boolean = true
) {

    // If someone managed to get a number higher than maxValue
    val displayMax = if (currentValue > maxValue.toDouble()) currentValue else maxValue.toDouble()

    Box(modifier = Modifier.fillMaxSize()) {
        // Draw the bars
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val barWidth = width / 10 // Divide width for 10 bars
            val maxBarHeight = height * 0.8f
            val minBarHeight = height * 0.2f // Min bar height for visibility

            // Percentage of how full the graph should be
            val normalizedValue = (currentValue / displayMax).coerceIn(0.0, 1.0)
            // Truncation rounds down: 45 over 70 is 0.643, lighting 6 bars; negative values clamp
            // to 0.
            val filledBars = (normalizedValue * 10).toInt() /* number of bars to be filled */

            for (i in 0 until 10) {
                // Dividing by 9 gives bar 0 exactly 0 and bar 9 exactly 1.
                val stepProgress = i / (10 - 1).toFloat()  // 0.0 to 1.0 across bars

                val curveProgress = if (exponentialIncrease) {
                    // Bar 3 drops from 0.333 to 0.111, so early bars stay short.
                    stepProgress * stepProgress  // quadratic curve for stronger effect
                } else {
                    stepProgress
                }

                // Interpolate height between min and max
                val barHeight = minBarHeight + (maxBarHeight - minBarHeight) * curveProgress

                // Colour follows bar position, not value, so bar 9 is pure red whether or not it
                // is lit.
                val gradientColor = lerp(
                    start = Color.Green,
                    stop = Color.Red,
                    fraction = stepProgress
                )

                val color = if (i < filledBars) gradientColor else Color.Gray

                // A tenth-of-slot inset plus the 0.8 width below leaves equal gaps on both sides
                // of each bar.
                val barXStart = (i * barWidth) + (0.1f * barWidth)

                // Bars share a baseline 20 dp above the bottom, kept even when showMinMax is
                // false.
                val barTop = height - barHeight - 20.dp.toPx()

                drawRect(
                    color = color,
                    topLeft = Offset(barXStart, barTop),
                    size = Size(barWidth * 0.8f, barHeight)
                )
            }
        }

        // Min and Max labels
        if (showMinMax) {
            Text(
                text = "0",
                modifier = Modifier.align(Alignment.BottomStart),
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = displayMax.toInt().toString(),
                modifier = Modifier.align(Alignment.BottomEnd),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Preview(showBackground = true, heightDp = 200, widthDp = 300)
@Composable
fun DisplayBarGraphWidgetPreview() {
    // Lights 6 bars; the previews below use the default 99 scale and light 4.
    DisplayBarGraphWidget(45.0, 70)
}

@Preview(showBackground = true, heightDp = 200, widthDp = 300)
@Composable
fun DisplayBarGraphWidgetNoLabelPreview() {
    DisplayBarGraphWidget(45.0, showMinMax = false)
}

@Preview(showBackground = true, heightDp = 200, widthDp = 300)
@Composable
fun DisplayBarGraphWidgetExponentialPreview() {
    DisplayBarGraphWidget(45.0, exponentialIncrease = true)
}

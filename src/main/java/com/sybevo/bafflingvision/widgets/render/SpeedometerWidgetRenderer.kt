/*
 * Draws a speedometer gauge in Compose from a speed value. BoxWithConstraints sizes everything
 * from the smaller of its width and height. A Canvas inside it draws the arc track, a tapered
 * colour-ramped fill and labelled ticks, and two Text composables stack the formatted speed and
 * the unit label in the centre. The fill length and the text colour both come from one ratio of
 * speed to maxSpeed, clamped to 0..1, so they move together. The unit label's vertical position
 * uses text heights that the two Text composables report back after layout.
 */
package com.sybevo.bafflingvision.widgets.render

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Canvas-based speedometer gauge composable.
 *
 * Draws a 210° arc track with a tapered, colour-ramped fill for the current
 * speed, tick marks labelled every 10 units up to [maxSpeed] (the last one
 * also carries the unit label), and the speed value with its unit label
 * centred inside the arc.
 */
@Composable
fun SpeedometerGauge(
    speed: Double,
    maxSpeed: Int = 60,
    units: DisplayUnit = DisplayUnit.METRIC,
    colorizeText: Boolean = true,
    modifier: Modifier = Modifier
) {
    // remember keeps one formatter across recompositions, while the rounding mode is reassigned on
    // each one. "#.#" keeps at most one fractional digit and drops a trailing zero, so 30.82134
    // shows as "30.8" and 0.0 as "0".
    val displayFormat = remember { DecimalFormat("#.#") }
    displayFormat.roundingMode = RoundingMode.HALF_UP

    // With aspectRatio 1.2f the width is 1.2 times the height, so minSizeDp is normally the
    // height.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(1.2f),
        contentAlignment = Alignment.Center
    ) {
        val width = maxWidth
        val height = maxHeight

        val minSizeDp = minOf(width, height)

        // Matches the Canvas radius below (half the smaller side minus 32dp) but in dp. At a 240dp
        // height it is 88dp, which makes the text width rulerHeight 123.2dp.
        val rulerRadius = (minSizeDp / 2) - 32.dp
        val rulerHeight = rulerRadius * 1.4f
        // Font caps scale with the gauge size: at 240dp the speed text may grow to 67.2sp. The
        // second value is used as the largest size of the unit label (26.4sp here), not as a
        // minimum.
        val maxFontSize = (minSizeDp.value * 0.28f).sp
        val minFontSize = (minSizeDp.value * 0.11f).sp

        val density = LocalDensity.current
        // A native Paint is needed because the tick labels are drawn through nativeCanvas. CENTER
        // alignment makes the x passed to drawText the middle of each label.
        val textPaint = Paint().apply {
            color = android.graphics.Color.WHITE
            textSize = with(density) { 12.sp.toPx() }
            textAlign = Paint.Align.CENTER
        }

        val trackColor = Color.LightGray
        val gaugeGreen = Color(0xFF4CAF50)
        val gaugeBlue = Color(0xFF0443FF)
        // For example, 30.82134 / 60 gives about 0.514, and 70 / 60 clamps to 1.
        val ratio = (speed.toFloat() / maxSpeed).coerceIn(0f, 1f)
        val dynamicTextColor = if (colorizeText) {
            // Blends blue at zero speed to green at full scale; when colorizeText is false the
            // theme colour is used instead.
            lerp(gaugeBlue, gaugeGreen, ratio)
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        }

        // Angles are in degrees, clockwise from the positive x axis because screen y points down.
        // Starting at -210° (lower left) and sweeping 210° ends the arc at the right side, passing
        // over the top.
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
                val center = this.center
                val radius = (size.minDimension / 2) - 32.dp.toPx()
                val boxSize = radius * 2
                val activeHeight = 8.dp.toPx()
                val maxHeight = 20.dp.toPx()

                fun getArcFill(ratio: Float) = lerp(gaugeBlue, gaugeGreen, ratio)

                // 1. LINEAR GAUGE BASE (The "Empty" Bar)
                drawArc(
                    color = trackColor,
                    startAngle = -210f,
                    sweepAngle = 210f,
                    useCenter = false,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(boxSize, boxSize),
                    style = Stroke(width = activeHeight, cap = StrokeCap.Round),
                )

                // 2. LINEAR ACTIVE GAUGE (Smooth linear ramp)
                // We use more steps for a smoother wedge/ribbon effect
                val totalSteps = 100
                val activeStep = (ratio * totalSteps).toInt()
                if (ratio > 0f) {
                    // The range is inclusive, so activeStep + 1 slices are drawn, each 2.1° plus
                    // 0.1° of overlap. A ratio of 0.5 gives activeStep 50 and 51 slices. Each
                    // slice's colour and width come from its own position t along the arc, not
                    // from the current speed, so the ramp looks the same at every speed.
                    for (i in 0..activeStep) {
                        val t = i / totalSteps.toFloat()

                        // Linear Width: Grows from active to max stroke width
                        val currentWidth = activeHeight + (maxHeight - activeHeight) * t
                        // For example, at t = 0.5 the slice starts at -105°, and its stroke is
                        // 14dp wide, halfway between 8dp and 20dp.
                        val drawAngle = -210f + (210f * t)

                        drawArc(
                            color = getArcFill(t),
                            startAngle = drawAngle,
                            // We add a tiny bit to sweep to prevent gaps between segments
                            sweepAngle = 210f / totalSteps + 0.1f,
                            useCenter = false,
                            topLeft = Offset(center.x - radius, center.y - radius),
                            size = Size(boxSize, boxSize),
                            style = Stroke(width = currentWidth, cap = StrokeCap.Butt)
                        )
                    }
                }

                // 2. Draw Ticks & Labels
                val tickSpacing = 10
                val totalTickCount = (maxSpeed / tickSpacing)
                val lengthMinor = 12.dp.toPx()
                for (i in 0..totalTickCount) {
                    // Ticks fall on multiples of 10 up to the largest one not above maxSpeed. With
                    // maxSpeed 65 the last tick is 60, placed at 60/65 of the sweep rather than at
                    // the arc's end.
                    val speedAtTick = i * tickSpacing
                    val tickRatio = speedAtTick.toFloat() / maxSpeed
                    val angleDeg = -210f + (tickRatio * 210f)
                    // Converts to radians for cos and sin; each point is then center plus a
                    // distance along that direction.
                    val angleRad = angleDeg * (PI / 180)

                    // Each tick runs from 12dp inside the arc out to its radius.
                    val start = center + Offset(
                        (radius - lengthMinor) * cos(angleRad).toFloat(),
                        (radius - lengthMinor) * sin(angleRad).toFloat()
                    )
                    val end = center + Offset(
                        (radius *  cos(angleRad).toFloat()),
                        (radius *  sin(angleRad).toFloat())
                    )
                    drawLine(trackColor, start, end, strokeWidth = 2.dp.toPx())

                    // Labels sit 16dp outside the arc along the tick's own angle.
                    val tickLabelOffset: Dp = 16.dp

                    // Labels (Numbers only for ticks)
                    var labelOffset =  center + Offset(
                        (radius + tickLabelOffset.toPx()) * cos(angleRad).toFloat(),
                        (radius + tickLabelOffset.toPx()) * sin(angleRad).toFloat(),
                    )

                    // The last tick is shifted right and also carries the unit label below its number
                    if (i == totalTickCount) {
                        // The 10f and 5f shifts are raw pixels, so they do not scale with density.
                        // The unit label is placed 1.2 text sizes below the last tick's number.
                        labelOffset = labelOffset.copy(x = labelOffset.x + 10.0f)
                        val unitLabelPos = labelOffset.copy(y = labelOffset.y + (textPaint.textSize * 1.2f))
                        drawContext.canvas.nativeCanvas.drawText(
                            units.label, unitLabelPos.x, unitLabelPos.y + 5f, textPaint
                        )
                    }

                    // drawText takes y as the text baseline, so each label sits above its computed
                    // point.
                    drawContext.canvas.nativeCanvas.drawText(
                        speedAtTick.toString(), labelOffset.x, labelOffset.y, textPaint
                    )
                }
            }
        )

        // Both heights are in pixels and start at 0. On the first pass the unit label overlaps the
        // speed text; the onTextLayout writes then trigger a recomposition with the real heights.
        var mainTextHeight by remember { mutableIntStateOf(0) }
        // The unit label is moved down from the speed text's offset by half the sum of the two
        // text heights, which places it just below the speed digits.
        var labelTextHeight by remember { mutableIntStateOf(0) }

        // 3. Speed Text
        Text(
            text = displayFormat.format(speed),
            style = MaterialTheme.typography.displayMedium.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Center,
            color = dynamicTextColor,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 6.sp,
                maxFontSize = maxFontSize
            ),
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -rulerRadius * 0.10f)
                .width(rulerHeight),
            onTextLayout = { layoutResult ->
                mainTextHeight = layoutResult.size.height
            }
        )

        // 4. Units Label
        Text(
            text = units.label,
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Center,
            color = dynamicTextColor,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 5.sp,
                maxFontSize = minFontSize
            ),
            modifier = Modifier
                .align(Alignment.Center)
                .offset(
                    y = -rulerRadius * 0.10f + with(density) {
                        ((mainTextHeight + labelTextHeight) / 2).toDp()
                    }
                )
                .width(rulerHeight),
            onTextLayout = { layoutResult ->
                labelTextHeight = layoutResult.size.height
            }
        )

    }
}

/**
 * At speed 0 the ratio is 0, so no fill slices are drawn and the text is pure blue.
 */
@Preview
@Composable
private fun SpeedometerGaugePreview_Zero() {
    SpeedometerGauge(
        speed = 0.0,
        maxSpeed = 60,
        colorizeText = true
    )
}

@Preview
@Composable
private fun SpeedometerGaugePreview_Half() {
    // Shows "30.8" with a fill of about half the arc.
    SpeedometerGauge(
        speed = 30.82134,
        maxSpeed = 60
    )
}

@Preview
@Composable
private fun SpeedometerGaugePreview_Full() {
    // 60.2 is above the default maxSpeed of 60, so the ratio clamps to 1 while the text still
    // shows "60.2".
    SpeedometerGauge(
        speed = 60.2,
        colorizeText = true
    )
}

@Preview
@Composable
private fun SpeedometerGaugePreview_Over() {
    // 70 also clamps to a full arc, so only the text "70" differs from the full-scale preview.
    SpeedometerGauge(
        speed = 70.0,
        colorizeText = true
    )
}

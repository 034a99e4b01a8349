/*
 * Draws a two-part circular gauge. A long primary arc of 30 segments has labelled ticks every 10
 * units, and a short secondary arc of 10 segments has ticks at each quarter of its maximum; each
 * arc lights green up to its value. CircularGaugeAndValueDisplay layers the canvas from
 * CircularGaugeDisplay under the primary value as text. It puts the two suffixes at the lower left
 * and right, since the primary arc sweeps the left side and the secondary arc sits on the right.
 * All geometry is computed inside the draw lambda from the canvas size, so the gauge scales with
 * the space its modifier gives it.
 */
package com.sybevo.bafflingvision.widgets.ui

import android.content.res.Configuration
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.ui.theme.displayGreen
import com.sybevo.bafflingvision.ui.theme.displayGrey
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun CircularGaugeAndValueDisplay(
    primaryValue: Double,
    maxPrimaryValue: Int = 60,
    primarySuffix: String = "km/h",
    secondaryValue: Double,
    maxSecondaryValue: Int = 1000,
    secondarySuffix: String = "W",
    modifier: Modifier = Modifier
) {
    // The first configured locale sets the decimal separator, so 17.8 shows as 17,8 under a locale
    // that writes decimals with a comma.
    val locale = LocalConfiguration.current.locales[0]
    // Children overlap in this Box: the canvas fills it, the value column sits centred on top, and
    // the suffix row is pushed to the bottom edge. The padding here also shrinks the canvas, and
    // with it the gauge radius.
    Box(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {

        // Only the numbers reach the canvas; both suffixes are drawn as Compose text outside it.
        CircularGaugeDisplay(
            modifier = Modifier.fillMaxSize(),
            primaryValue = primaryValue,
            maxPrimaryValue = maxPrimaryValue,
            secondaryValue = secondaryValue,
            maxSecondaryValue = maxSecondaryValue
        )
        // This column has no fillMaxSize, so it wraps its two texts and the Box's centre
        // alignment, not Arrangement.Top, places the value in the middle of the gauge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The formatter rounds to one decimal place: 17.8 stays 17.8, while 17.86 becomes
            // 17.9.
            Text(
                text = String.format(locale, "%.1f", primaryValue),
                style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            Text(
                text = primarySuffix,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )

        }
        // Filling the Box gives Arrangement.Bottom room to drop the suffix row to the lower edge.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {

            // SpaceBetween pins the primary suffix to the left edge and the secondary suffix to
            // the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                Text(
                    text = primarySuffix,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = secondarySuffix,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

        }
    }

}

@Composable
fun CircularGaugeDisplay(
    primaryValue: Double,
    maxPrimaryValue: Int,
    secondaryValue: Double,
    maxSecondaryValue: Int,
    modifier: Modifier = Modifier
) {

    // Segment counts are fixed; the maximum values change only which segments light, never how
    // many are drawn.
    val numOfSecondarySegments = 10
    val numOfPrimarySegments = 30
    // Compose angles start at three o'clock and grow clockwise, so the primary arc begins just
    // right of the bottom, passes through the left side and ends in the upper right.
    val startAngle = 65f
    val sweepAngle = 230f
    val textColor = MaterialTheme.colorScheme.onPrimaryContainer
    // The draw lambda is rebuilt only when a value, maximum or colour key changes; canvas size is
    // read at draw time, so a resize needs no key.
    val onDraw: DrawScope.() -> Unit = remember(
        displayGrey,
        maxPrimaryValue,
        primaryValue,
        displayGreen,
        textColor,
        maxSecondaryValue,
        secondaryValue
    ) {
        {
            val canvasWidth = size.width
            val canvasHeight = size.height

            val centerX = canvasWidth / 2
            val centerY = canvasHeight / 2
            // Primary labels are drawn 20 dp beyond this radius, so subtracting 20 dp puts their
            // centres on the edge of the canvas's shorter side.
            val radius = minOf(canvasWidth, canvasHeight) / 2 - 20.dp.toPx()

            // Primary range from 65° (start) to 295° (end)
            // primary segmented arc background
            drawArc(
                color = displayGrey,
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(centerX - radius, centerY - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
            )

            // primary segmented arc foreground
            val segmentRadius = radius - 20.dp.toPx()
            // Segments are a 15 dp butt-capped stroke centred 20 dp inside the outline, so they
            // fill a ring from 27.5 to 12.5 dp inside it.
            val segmentThickness = 15.dp.toPx()
            // Each segment is one degree shorter than its spacing, which leaves a 1° gap: 230 / 30
            // puts segments 7.67° apart, and each draws 6.67°.
            val segmentSweep = (sweepAngle / numOfPrimarySegments) - 1f
            val segmentPrimarySpacing = (sweepAngle / numOfPrimarySegments)
            for (i in 0 until numOfPrimarySegments) {
                val angle = startAngle + (i * segmentPrimarySpacing)
                // The step is max / segments: 60 / 30 = 2, so segment i lights when
                // primaryValue > 2 * i. For 17.8 that is i = 0..8, nine lit segments. A max of 50
                // gives a step of 1.67, so segments stay in proportion to the ticks.
                drawArc(
                    color = if (primaryValue > (maxPrimaryValue.toDouble() / numOfPrimarySegments) * (i + 1)
                            - (maxPrimaryValue.toDouble() / numOfPrimarySegments)
                    ) {
                        displayGreen
                    } else displayGrey,
                    startAngle = angle,
                    sweepAngle = segmentSweep,
                    useCenter = false,
                    topLeft = Offset(
                        centerX - segmentRadius,
                        centerY - segmentRadius
                    ),
                    size = Size(segmentRadius * 2, segmentRadius * 2),
                    style = Stroke(width = segmentThickness, cap = StrokeCap.Butt)
                )
            }

            // Draw primary ticks and tick labels
            drawContext.canvas.nativeCanvas.apply {
                // drawText here is the android.graphics.Canvas call, so it needs a native Paint.
                // Centre alignment puts each label's middle on its x. The Paint is created anew on
                // every draw pass.
                val textPaint = android.graphics.Paint().apply {
                    color = textColor.toArgb()
                    textSize = 14.dp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                    typeface = Typeface.DEFAULT_BOLD
                }

                // numberOfTicks uses integer division. A max of 60 gives 7 ticks from 0 to 60,
                // while a max of 55 gives 6 ticks ending at 50, leaving the arc's end without a
                // label.
                val tickIncrement = 10
                val numberOfTicks =
                    (maxPrimaryValue / tickIncrement) + 1 // Include the tick at 0

                for (i in 0 until numberOfTicks) {
                    val speedValue = i * tickIncrement
                    // A tick's angle is proportional to its value: 30 out of 60 gives 65 + 115 =
                    // 180°, the left side.
                    val angle = startAngle + (speedValue.toDouble() / maxPrimaryValue) * sweepAngle
                    val angleRad = Math.toRadians(angle)

                    // Each tick straddles the 2 dp outline, reaching 5 dp to either side of it.
                    val tickInnerRadius = radius - 5.dp.toPx()
                    val tickOuterRadius = radius + 5.dp.toPx()

                    val startX = centerX + tickInnerRadius * cos(angleRad).toFloat()
                    val startY = centerY + tickInnerRadius * sin(angleRad).toFloat()
                    val endX = centerX + tickOuterRadius * cos(angleRad).toFloat()
                    val endY = centerY + tickOuterRadius * sin(angleRad).toFloat()

                    drawLine(
                        color = displayGrey,
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = 2.dp.toPx()
                    )

                    // Draw tick label
                    val labelRadius = radius + 20.dp.toPx()
                    val labelX = centerX + cos(angleRad).toFloat() * labelRadius
                    // drawText treats y as the baseline, so adding a third of the text size moves
                    // the label's middle roughly onto the tick's ray.
                    val labelY = centerY + labelRadius * sin(angleRad).toFloat() + textPaint.textSize / 3

                    drawText(
                        speedValue.toString(),
                        labelX,
                        labelY,
                        textPaint
                    )
                }
            }


            val startAngleSecond = 55f
            // A negative sweep runs counter-clockwise, so this arc climbs the right side through
            // three o'clock, 10° inside each end of the primary arc.
            val sweepAngleSecond = -110f
            // Secondary range from 55° (start) to -55° (end)
            // secondary segmented arc background
            drawArc(
                color = displayGrey,
                startAngle = startAngleSecond,
                sweepAngle = sweepAngleSecond,
                useCenter = false,
                topLeft = Offset(centerX - radius, centerY - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
            )

            // secondary segmented arc foreground
            val segmentSweepSecondary = (sweepAngleSecond / numOfSecondarySegments) + 1f
            // With negative angles the +1° shortens each segment, so they sit -11° apart and each
            // draws -10°, again leaving a 1° gap.
            val segmentSecondarySpacing = (sweepAngleSecond / numOfSecondarySegments)
            for (i in 0 until numOfSecondarySegments) {
                val angle = startAngleSecond + (i * segmentSecondarySpacing)
                drawArc(
                    color = if (secondaryValue > (maxSecondaryValue / numOfSecondarySegments) * (i + 1)
                            .toDouble() - (maxSecondaryValue / numOfSecondarySegments).toDouble()
                    ) {
                        displayGreen
                    } else displayGrey,
                    startAngle = angle,
                    sweepAngle = segmentSweepSecondary,
                    useCenter = false,
                    topLeft = Offset(
                        centerX - segmentRadius,
                        centerY - segmentRadius
                    ),
                    size = Size(segmentRadius * 2, segmentRadius * 2),
                    style = Stroke(width = segmentThickness, cap = StrokeCap.Butt)
                )
            }

            // Ticks at every quarter of maxSecondaryValue, including 0 and maxSecondaryValue
            val tickValues = (0..maxSecondaryValue step maxSecondaryValue / 4).toList()

            // Draw secondary ticks and tick labels
            drawContext.canvas.nativeCanvas.apply {
                // These labels use 12 dp text against 14 dp on the primary arc, and are placed 25
                // dp out rather than 20.
                val textPaint = android.graphics.Paint().apply {
                    color = textColor.toArgb()
                    textSize = 12.dp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                    typeface = Typeface.DEFAULT_BOLD
                }

                // A max of 1000 steps by 250, giving 0, 250, 500, 750 and 1000. A max such as 1001
                // also steps by 250 and stops at 1000. A max below 4 makes the step 0, which the
                // range step rejects with an exception.
                for (tickValue in tickValues) {
                    // A tick at 250 of 1000 maps to 55 - 27.5 = 27.5°, and 500 maps to 0°, three
                    // o'clock.
                    val angle = startAngleSecond + (tickValue.toFloat() / maxSecondaryValue) * sweepAngleSecond
                    val angleRad = Math.toRadians(angle.toDouble())

                    val tickInnerRadius = radius - 5.dp.toPx()
                    val tickOuterRadius = radius + 5.dp.toPx()

                    val startXTick = centerX + cos(angleRad) * tickInnerRadius
                    val startYTick = centerY + sin(angleRad) * tickInnerRadius
                    val endXTick = centerX + cos(angleRad) * tickOuterRadius
                    val endYTick = centerY + sin(angleRad) * tickOuterRadius

                    // Secondary ticks use the text colour, while primary ticks use displayGrey.
                    drawLine(
                        color = textColor,
                        start = Offset(startXTick.toFloat(), startYTick.toFloat()),
                        end = Offset(endXTick.toFloat(), endYTick.toFloat()),
                        strokeWidth = 2.dp.toPx()
                    )

                    // Draw tick label
                    val labelRadius = radius + 25.dp.toPx()
                    val labelX = centerX + cos(angleRad) * labelRadius
                    val labelY = centerY + sin(angleRad) * labelRadius + textPaint.textSize / 3

                    drawText(
                        tickValue.toString(),
                        labelX.toFloat(),
                        labelY.toFloat(),
                        textPaint
                    )
                }
            }
        }
    }
    // Canvas runs onDraw on each draw pass, sized by the modifier passed in, which is fillMaxSize
    // when called from CircularGaugeAndValueDisplay.
    Canvas(modifier = modifier, onDraw = onDraw)
}


/**
 * These inputs light nine primary segments and three secondary ones.
 */
@Preview(name = "Dark", showBackground = false, backgroundColor = 0x303030)
@Composable
private fun CircularGaugeAndValueDisplayPreview() {
    BafflingVisionTheme(darkTheme = true) {
        // A 200 dp card minus 4 dp padding is 192 dp. The inner 20 dp and 10 dp padding then
        // leaves a 152 by 172 dp canvas, so the radius is 76 - 20 = 56 dp.
        Card(
            modifier = Modifier
                .size(width = 200.dp, height = 200.dp)
                .padding(4.dp)
        ) {
            Box {
                CircularGaugeAndValueDisplay(
                    primaryValue = 17.8,
                    secondaryValue = 247.2
                )
            }
        }
    }
}

@Preview(name = "Light", showBackground = false, uiMode = Configuration.UI_MODE_NIGHT_NO)
@Composable
private fun CircularGaugeAndValueDisplayLightPreview() {
    // Same card and inputs as the dark preview, rendered with the light colour scheme.
    BafflingVisionTheme(darkTheme = false) {
        Card(
            modifier = Modifier
                .size(width = 200.dp, height = 200.dp)
                .padding(4.dp)
        ) {
            Box {
                CircularGaugeAndValueDisplay(
                    primaryValue = 17.8,
                    secondaryValue = 247.2
                )
            }
        }
    }
}

/*
 * Draws a battery gauge: five bars of rising height, lit in one color chosen from the level, with
 * the percentage text centered over them. The bar count and the color come from the same level by
 * separate rules, so they can disagree in shade at the boundaries. Four previews render it at
 * sample levels.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A 5-bar battery level indicator, green → amber → red, with the percentage drawn on top.
 */
@Composable
fun BatteryIndicator(
    batteryLevel: Int, // 0–100
    modifier: Modifier = Modifier,
) {
    // Truncates toward zero, then clamps to 0..5, so 55 gives 2.75 and 2 bars, and values outside
    // 0..100 still give 0 to 5 bars. Any level above 0 lights at least one bar, so 15 shows red.
    val filledBars = (batteryLevel / 20f).toInt().coerceIn(if (batteryLevel > 0) 1 else 0, 5)
    // The color thresholds are independent of the bar count: 51 and above is green, 21 to 50
    // amber, 20 and below red. So 50 shows 2 amber bars and 20 shows 1 red bar.
    val color = when {
        batteryLevel > 50 -> Color(0xFF4CAF50)   // green
        batteryLevel > 20 -> Color(0xFFFFC107)   // amber
        else -> Color(0xFFF44336)         // red
    }

    // Center alignment stacks the Text on top of the Row because later children draw above earlier
    // ones. Reordering them would hide the percentage behind the bars.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Heights step from 11 dp up to 23 dp in 3 dp increments. Bottom alignment keeps the
            // bars on one baseline so they rise from left to right.
            for (index in 1..5) {
                val barHeight = (8 + index * 3).dp
                // Bars beyond filledBars stay faintly visible in translucent gray, so the five-bar
                // outline always shows.
                val barColor = if (index <= filledBars) color else Color.LightGray.copy(alpha = 0.3f)
                Box(
                    modifier = Modifier
                        .width(6.dp)
                        .height(barHeight)
                        .clip(RoundedCornerShape(1.dp))
                        .background(barColor)
                )
            }
        }

        // Prints the unclamped level, so 120 reads "120%" even though the bars cap at five. The
        // dark shadow keeps the white text readable over light bars.
        Text(
            text = "$batteryLevel%",
            style = TextStyle(
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.8f),
                    offset = androidx.compose.ui.geometry.Offset(1f, 1f),
                    blurRadius = 2f
                )
            ))
    }
}

/**
 * Together these cover every color band and the empty case: 100 fills all bars green, and 0 lights
 * none.
 */
@Preview(name = "100%", showBackground = true)
@Composable
private fun BatteryIndicatorPreviewFull() = BatteryIndicator(100)

@Preview(name = "55%", showBackground = true)
@Composable
private fun BatteryIndicatorPreviewMid() = BatteryIndicator(55)

@Preview(name = "15%", showBackground = true)
@Composable
private fun BatteryIndicatorPreviewLow() = BatteryIndicator(15)

@Preview(name = "0%", showBackground = true)
@Composable
private fun BatteryIndicatorPreviewEmpty() = BatteryIndicator(0)

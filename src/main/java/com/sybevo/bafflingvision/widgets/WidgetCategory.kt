/*
 * Labelled groups that WidgetType entries are sorted into for display. Only BAR_GAUGES supplies an
 * icon; every other entry takes the null default.
 */
package com.sybevo.bafflingvision.widgets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Poll
import androidx.compose.ui.graphics.vector.ImageVector

enum class WidgetCategory(
   val displayLabel: String,
   imageVector: ImageVector? = null
) {
   SPEED("Speed"),
   BAR_GAUGES("Bar gauges", Icons.Default.Poll),
   ROUND_GAUGES("Round gauges"),
   LINE_GRAPHS("Line graphs"),
   POWER("Power"),
   ASSIST("Assist"),
   TRIP("Trip statistics"),
   BATTERY("Battery"),
   OTHER("Miscellaneous"),
   DRAWING("Drawing Widgets")
}

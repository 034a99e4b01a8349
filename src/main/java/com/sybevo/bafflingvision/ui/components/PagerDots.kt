/*
 * Draws a centred row of round page dots, one per page, with 8 dp gaps between them. The dot at
 * currentPage is larger and uses the primary colour. Tapping a dot passes its zero-based index to
 * onDotClick, and the caller must pass the new currentPage back for the highlight to move.
 */
package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun PagerDots(pageCount: Int, currentPage: Int, onDotClick: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        // A pageCount of zero or less draws nothing, and a currentPage outside 0 until pageCount
        // leaves every dot unselected.
        repeat(pageCount) { index ->
            val isSelected = index == currentPage
            val color = if (isSelected) { MaterialTheme.colorScheme.primary } else { MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f) }
            val size = if (isSelected) { 12.dp } else { 8.dp }

            // clip runs before background so the fill stays round. The spoken label is one-based,
            // so index 0 reads "Go to page 1".
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(color)
                    .clickable { onDotClick(index) }
                    .semantics { contentDescription = "Go to page ${index + 1}" }
            )
        }
    }
}

package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sybevo.bafflingvision.turnbyturn.NavigationState

/**
 * Shared by every call; the distance text takes the largest step from 64 sp down to 12 sp that
 * fits.
 */
private val glanceableTextSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = 64.sp)

/**
 * Maneuver icon + distance row, optional instruction and ETA.
 */
@Composable
fun NavManeuverContent(
    state: NavigationState,
    showInstruction: Boolean,
    showEta: Boolean,
    modifier: Modifier = Modifier.fillMaxSize().padding(4.dp),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer sits inside the let, so without an icon the distance starts at the row's
            // edge.
            state.maneuverIcon?.let { icon ->
                Image(
                    bitmap = icon.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(modifier = Modifier.size(8.dp))
            }
            // With wrapping off and one line, the auto size shrinks the font, down to 12 sp at
            // most, until the distance fits the row.
            Text(
                text = state.distanceText,
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
                autoSize = glanceableTextSize,
                softWrap = false,
                maxLines = 1,
            )
        }
        // A blank instruction is dropped so it leaves no empty line in the centred column.
        if (showInstruction && state.maneuverText.isNotBlank()) {
            Text(
                text = state.maneuverText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // Read once into a local so the null check smart-casts and the text shown is the same
        // value that was checked; null or blank hides the ETA line.
        val eta = state.etaText
        if (showEta && eta != null && eta.isNotBlank()) {
            Text(
                text = eta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

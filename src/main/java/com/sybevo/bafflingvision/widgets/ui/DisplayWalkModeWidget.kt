/*
 * A full-size toggle button for walk mode. Its colours, its icon description and the value a tap
 * sends are all worked out from walkModeActive each time it composes.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no walk-mode state: a tap asks onWalkMode for the opposite of walkModeActive, and the look
 * follows only the value the caller passes back.
 */
@Composable
fun DisplayWalkModeWidget(
    walkModeActive: Boolean,
    onWalkMode: (Boolean) -> Unit,
) {
    // When on, the button takes the primary colours, and when off it takes the surfaceVariant
    // colours, both read from the current MaterialTheme, so it follows the light and dark schemes.
    val containerColor = if (walkModeActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val contentColor = if (walkModeActive) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Button(
        onClick = { onWalkMode(!walkModeActive) },
        modifier = Modifier.fillMaxSize(),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
    ) {
        // The on or off state is carried only by this description, since the visible label reads
        // the same in both states.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.DirectionsWalk,
            contentDescription = if (walkModeActive) "Walk mode on" else "Walk mode off",
            modifier = Modifier.size(40.dp),
        )
        // The leading spaces in the text are the only gap between the icon and the label.
        Text(
            text = "  Walk",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

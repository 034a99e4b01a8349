/*
 * Shows a full-width, 100 dp tall button that switches between Eco and Sport ride modes. It keeps
 * no state of its own: colours, icon and label all come from isEco, and a tap sends the opposite
 * value to onRideModeToggle for the caller to keep.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DisplayRideModeWidget(
    isEco: Boolean,
    onRideModeToggle: (Boolean) -> Unit,
) {
    // Eco uses the primary container colour with onPrimary content, and Sport uses the muted
    // surfaceVariant pair. Both go to ButtonDefaults.buttonColors below.
    val containerColor = if (isEco) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val contentColor = if (isEco) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Button(
        onClick = { onRideModeToggle(!isEco) },
        modifier = Modifier.fillMaxWidth().height(100.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
    ) {
        Icon(
            imageVector = if (isEco) Icons.Filled.Eco else Icons.Filled.Bolt,
            contentDescription = if (isEco) "Eco mode" else "Sport mode",
            modifier = Modifier.size(40.dp),
        )
        Text(
            text = if (isEco) "  Eco" else "  Sport",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

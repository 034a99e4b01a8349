package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Colours offered by [ColorPickerDialog], as packed ARGB with a name for each swatch. */
internal val pickerColors: List<Pair<String, Long>> = listOf(
    "White" to 0xFFFFFFFF,
    "Grey" to 0xFF9E9E9E,
    "Black" to 0xFF000000,
    "Red" to 0xFFF44336,
    "Orange" to 0xFFFF9800,
    "Yellow" to 0xFFFFEB3B,
    "Green" to 0xFF4CAF50,
    "Cyan" to 0xFF00BCD4,
    "Blue" to 0xFF2196F3,
    "Purple" to 0xFF9C27B0,
    "Pink" to 0xFFE91E63,
    "Brown" to 0xFF795548,
)

/**
 * Dialog of colour swatches. A tap on a swatch reports its packed ARGB colour through
 * [onColorSelected]; closing the dialog is left to the caller. Cancel and dismissal call
 * [onDismiss].
 */
@Composable
fun ColorPickerDialog(
    onColorSelected: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, content = cancelButtonContent)
        },
        title = { Text("Choose a colour") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                pickerColors.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { (name, argb) ->
                            ColorSwatch(
                                argb = argb,
                                modifier = Modifier
                                    .clickable { onColorSelected(argb) }
                                    .semantics { contentDescription = name },
                            )
                        }
                    }
                }
            }
        },
    )
}

/** A round 40.dp swatch of [argb] with an outline, so white and black show on any surface. */
@Composable
internal fun ColorSwatch(argb: Long, modifier: Modifier = Modifier) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color(argb.toInt()))
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            .then(modifier),
    )
}

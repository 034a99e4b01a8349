package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Widget-settings row for a packed ARGB colour: the label, then a swatch of [value] that opens
 * [ColorPickerDialog]. A picked colour is reported through [onValueChange].
 *
 * With a [noneLabel] the colour can be cleared: a button with that text reports null. Without one
 * the row never reports null. A null [value] shows an empty outlined swatch.
 */
@Composable
fun ColorSettingRow(
    label: String,
    value: Long?,
    onValueChange: (Long?) -> Unit,
    noneLabel: String? = null,
) {
    var showPicker by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f))
        if (noneLabel != null) {
            TextButton(onClick = { onValueChange(null) }, enabled = value != null) {
                Text(noneLabel)
            }
        }
        val openPicker = Modifier
            .clickable { showPicker = true }
            .semantics { contentDescription = "Choose $label" }
        if (value != null) {
            ColorSwatch(argb = value, modifier = openPicker)
        } else {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    .then(openPicker),
            )
        }
    }
    if (showPicker) {
        ColorPickerDialog(
            onColorSelected = { argb ->
                onValueChange(argb)
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}

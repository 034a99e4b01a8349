/*
 * Shows a dialog that edits a working copy of a dashboard widget and returns that copy only when
 * the user confirms. Both the shared switches and the renderer's type-specific settings read the
 * one copy held in Compose state and replace it with the widget they build. Cancel and outside
 * dismissal call onDismiss without calling onSave.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.TextWidget
import com.sybevo.bafflingvision.widgets.render.getWidgetRenderer

@Composable
fun WidgetSettingsDialog(
    widget: DashboardWidget,
    onDismiss: () -> Unit,
    onSave: (DashboardWidget) -> Unit
) {
    // Keyed on widget, so passing a different widget resets the copy and drops unsaved edits,
    // while recompositions with the same widget keep them.
    var currentWidget by remember(widget) { mutableStateOf(widget) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Widget Settings") },
        text = {
            Column {
                GlobalWidgetSettings(
                    widget = currentWidget,
                    onWidgetChange = { currentWidget = it }
                )
                
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                
                // The renderer is chosen from the working copy rather than the original, and is
                // looked up again on each recomposition.
                val renderer = getWidgetRenderer(currentWidget)
                renderer.RenderSettings(
                    widget = currentWidget,
                    onWidgetChange = { currentWidget = it }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(currentWidget) }) {
                // Done only calls onSave with the edited copy, so closing the dialog afterward is
                // up to the caller.
                Text("Done")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}

/**
 * Holds no state of its own: each switch or text change builds a new widget through withCommon and
 * passes it to onWidgetChange.
 */
@Composable
fun GlobalWidgetSettings(
    widget: DashboardWidget,
    onWidgetChange: (DashboardWidget) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Show Widget Background", modifier = Modifier.weight(1f))
        Switch(
            checked = widget.showCard,
            onCheckedChange = { onWidgetChange(widget.withCommon(showCard = it)) }
        )
    }

    // A TextWidget gets only the background switch, with no label controls.
    if (widget !is TextWidget) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Widget Label", modifier = Modifier.weight(1f))
            Switch(
                checked = widget.showLabel,
                onCheckedChange = { onWidgetChange(widget.withCommon(showLabel = it)) }
            )
        }

        // The label field is shown only while showLabel is on.
        if (widget.showLabel) {
            OutlinedTextField(
                value = widget.label,
                onValueChange = { onWidgetChange(widget.withCommon(label = it)) },
                label = { Text("Label") },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

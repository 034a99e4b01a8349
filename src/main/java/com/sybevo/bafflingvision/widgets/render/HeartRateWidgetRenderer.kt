/*
 * Draws a heart-rate widget: Render shows the current bpm from auxiliary UI state, and
 * RenderSettings builds a pairing row for a heart-rate monitor. RenderSettings holds no pairing
 * state of its own. It reads the paired label and callbacks from LocalHrPairingActions, which an
 * enclosing composition provides; with no provider the row shows "None paired" and its button is
 * disabled. Picking a device in the dialog calls onPaired and closes it, and Forget calls
 * onForget.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.transport.BleDeviceScanner
import com.sybevo.bafflingvision.ui.components.BleDevicePickerDialog
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.HeartRateWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayOptionalIntegerWidget

/**
 * Renders a [HeartRateWidget].
 *
 * The number display draws live bpm from [AuxiliaryUiState.heartRate.bpm].
 *
 * The settings panel shows the paired heart-rate monitor and opens a
 * [BleDevicePickerDialog] filtered to `ScanProfile.HeartRate`.
 * The paired device and pairing callbacks come from [LocalHrPairingActions].
 */
object HeartRateWidgetRenderer : WidgetRenderer<HeartRateWidget> {

    @Composable
    override fun Render(
        widget: HeartRateWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        // The bpm value is passed through as is, so a missing reading is left for
        // DisplayOptionalIntegerWidget to draw.
        DisplayOptionalIntegerWidget(auxiliaryUiState.heartRate.bpm)
    }

    @Composable
    override fun RenderSettings(
        widget: HeartRateWidget,
        onWidgetChange: (HeartRateWidget) -> Unit
    ) {
        // This falls back to null, the local's default, when no ancestor provides pairing actions.
        val actions = LocalHrPairingActions.current
        // The flag is remembered across recompositions and is set only by the button, then cleared
        // by either dialog callback.
        var showPicker by remember { mutableStateOf(false) }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically)
            {
                // Weight 1f gives the label column the width the spacer and button leave free,
                // which keeps the button at the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "Heart-rate monitor"
                    )
                    Text(
                        text = actions?.pairedDeviceLabel ?: "None paired",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The button is disabled when actions is null, so the picker can only open when a
                // provider exists.
                Button(
                    onClick = { showPicker = true },
                    enabled = actions != null
                ) {
                    // A null label, including when there are no actions, shows "Pair"; any label
                    // shows "Change".
                    Text(if (actions?.pairedDeviceLabel == null) "Pair" else "Change")
                }
            }
            // A non-null label implies actions is non-null, so onForget can be used directly.
            if (actions?.pairedDeviceLabel != null) {
                TextButton(onClick = actions.onForget) { Text("Forget") }
            }
        }
        // The dialog sits outside the Column and is drawn only while both the flag is set and
        // actions exist.
        if (showPicker && actions != null) {
            BleDevicePickerDialog(
                onDeviceSelected = { address, name ->
                    actions.onPaired(address, name)
                    showPicker = false
                },
                onDismiss = { showPicker = false },
                profile = BleDeviceScanner.ScanProfile.HeartRate,
                title = "Select Heart-Rate Monitor",
            )
        }
    }
}

/** Pairing actions for the heart-rate settings row; null when none are provided. */
val LocalHrPairingActions = compositionLocalOf<HrPairingActions?> { null }

/*
 * Renders a scrollable assist-level editor whose values come from the motor type, Bafang settings
 * and motor config flows of PreferencesViewModel. Every edit copies the collected MotorConfig and
 * sends it back through setMotorConfig, so the fields change only when that flow emits again. When
 * a MotorViewModel is supplied and the motor is a Bafang on the BBS_FW firmware variant, a
 * controller section is added. Its read result is stored at once through persistMotorConfigNow,
 * and its write sends the shown config after a confirmation dialog. Progress and outcomes come
 * from the configSync flow and appear as one status line.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sybevo.bafflingvision.bafang.BafangMotorUART
import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.config.AssistLevelConfig
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigSyncState
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.ui.components.DigitsOnlyField
import com.sybevo.bafflingvision.viewmodels.MotorViewModel
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel

/**
 * A null motorViewModel, or any motor that is not a Bafang on BBS_FW, hides the controller section
 * and changes the intro text; the local level editor is shown either way.
 */
@Composable
fun AssistLevelSettingsPage(
    preferencesViewModel: PreferencesViewModel,
    modifier: Modifier = Modifier,
    motorViewModel: MotorViewModel? = null,
) {
    val motorType by preferencesViewModel.motorType.collectAsStateWithLifecycle()
    val bafangSettings by preferencesViewModel.bafangSettings.collectAsStateWithLifecycle()
    // assistLevels is used only to decide whether rows get an "app N" caption.
    val assistLevels = bafangSettings.assistLevels
    val motorConfig by preferencesViewModel.motorConfig.collectAsStateWithLifecycle()

    // Controller sync is only offered for a bbs-fw Bafang; otherwise the section is omitted.
    val bbsViewModel = motorViewModel?.takeIf {
        // Both conditions must hold; a Bafang on any other firmware variant is treated like a
        // non-Bafang motor here.
        motorType == MotorType.BAFANG &&
            bafangSettings.firmwareVariant == BafangSettings.FirmwareVariant.BBS_FW
    }

    // In 5-level mode the app offers levels 1–5. Map each controller level index back to the
    // app level for display.
    val appLevels = if (motorType == MotorType.BAFANG &&
        assistLevels == BafangSettings.AssistLevels.FIVE
    ) {
        (1..5).associateBy {
            // The key is the controller level and the value is the app level (1 to 5), so
            // appLevels[index] answers "which app level drives this controller row". If two app
            // levels map to the same controller level, associateBy keeps the last one.
            BafangMotorUART.controllerLevel(it, BafangSettings.AssistLevels.FIVE)
        }
    } else {
        // With an empty map every appLevels[index] is null, so no row shows an "app" caption.
        emptyMap()
    }

    // verticalScroll lets the full list of level rows fit on short screens, because Column does
    // not scroll on its own.
    Column(
        modifier = modifier
            .padding(16.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {

        Text(
            text = "Assist Levels",
            style = MaterialTheme.typography.titleLarge,
        )

        Text(
            text = "These values are saved on this device. " +
                if (bbsViewModel != null) {
                    "Use the buttons below to read them from or write them to your controller."
                } else {
                    "Reading and writing your controller's configuration needs a bbs-fw Bafang."
                },
            style = MaterialTheme.typography.bodySmall,
        )

        if (bbsViewModel != null) {
            // A successful read is persisted directly, not through setMotorConfig; the fields
            // below show the read values only once preferencesViewModel.motorConfig emits them.
            ControllerSyncSection(
                motorViewModel = bbsViewModel,
                config = motorConfig,
                onConfigRead = { read ->
                    preferencesViewModel.persistMotorConfigNow(read)
                },
            )

            HorizontalDivider()
        }

        // Max current, shared across all levels.
        DigitsOnlyField(
            value = motorConfig.maxCurrentAmps,
            onValueChange = { preferencesViewModel.setMotorConfig(motorConfig.copy(maxCurrentAmps = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "Max current (A)",
            resetKey = motorType,
            maxDigits = 3,
            contentDescription = "Max current",
        )

        HorizontalDivider()

        // Column headers.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 72 dp width and the 1f weights on the other headers match LevelRow's label
            // column and its two fields, so the headers line up with the inputs.
            Text(
                text = "Level",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.width(72.dp),
            )
            Text(
                text = "Current %",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "Speed %",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
        }

        // Row index 0 is labelled "Off". Each callback captures the motorConfig from this
        // composition, so an edit is applied to the config as last collected, and motorType is
        // passed as resetKey just as for the max-current field.
        motorConfig.levels.forEachIndexed { index, level ->
            LevelRow(
                level = index,
                appLevel = appLevels[index],
                levelConfig = level,
                resetKey = motorType,
                onCurrentChange = { value ->
                    preferencesViewModel.setMotorConfig(
                        motorConfig.withLevel(index) {
                            // Only the current percent of this one level changes; every other
                            // level and maxCurrentAmps are copied unchanged.
                            it.copy(targetCurrentPercent = value)
                        },
                    )
                },
                onSpeedChange = { value ->
                    preferencesViewModel.setMotorConfig(
                        motorConfig.withLevel(index) {
                            // Same as the current callback, but for maxSpeedPercent.
                            it.copy(maxSpeedPercent = value)
                        },
                    )
                },
            )
        }
    }
}

/**
 * Read the assist configuration from the connected controller (filling the fields below) or write
 * the shown configuration to it.
 */
@Composable
private fun ControllerSyncSection(
    motorViewModel: MotorViewModel,
    config: MotorConfig,
    onConfigRead: (MotorConfig) -> Unit,
) {
    // configSync drives the busy spinner and the status text, while motorState decides whether the
    // buttons can be used at all.
    val configSync by motorViewModel.configSync.collectAsStateWithLifecycle()
    val motorState by motorViewModel.motorState.collectAsStateWithLifecycle()
    // Reading and writing is only possible with a connected controller.
    val connected = motorState is UiState.Ready ||
        motorState is UiState.MotorData ||
        motorState is UiState.UiData
    // busy disables both buttons while a read or write is in progress. Every other state,
    // including failures, leaves them enabled as long as the controller is connected.
    val busy = configSync is MotorConfigSyncState.Reading ||
        configSync is MotorConfigSyncState.Writing
    // Plain remember keeps the dialog flag across recompositions, but not if the activity is
    // recreated.
    var showWriteConfirmation by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Controller", style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The read result is handed to onConfigRead, which the page uses to persist it.
            OutlinedButton(
                onClick = { motorViewModel.readConfigFromController(onConfigRead) },
                enabled = connected && !busy,
            ) { Text("Read from controller") }
            // This button only opens the confirmation dialog; nothing is sent until "Write" is
            // pressed.
            Button(
                onClick = { showWriteConfirmation = true },
                enabled = connected && !busy,
            ) { Text("Write to controller") }
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
        }
        // connected is passed along so that the Idle state can report whether a controller is
        // present.
        SyncStatusText(configSync, connected)
    }

    // The confirm action sends the config from the composition that drew the dialog, which is what
    // the fields show at that moment.
    if (showWriteConfirmation) {
        // Dismissing, cancelling and confirming all clear the flag, so the dialog never stays open
        // after any choice.
        AlertDialog(
            onDismissRequest = { showWriteConfirmation = false },
            title = { Text("Write to controller?") },
            text = {
                Text(
                    "This replaces the assist levels and max current stored in the " +
                        "controller with the values shown above. The controller keeps " +
                        "these settings across power cycles, so incorrect values stay in " +
                        "effect until corrected. Max current changes take effect after " +
                        "power-cycling the controller.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWriteConfirmation = false
                        motorViewModel.writeConfigToController(config)
                    },
                ) { Text("Write") }
            },
            dismissButton = {
                TextButton(onClick = { showWriteConfirmation = false }) { Text("Cancel") }
            },
        )
    }
}

@Composable
private fun SyncStatusText(state: MotorConfigSyncState, connected: Boolean) {
    val error = MaterialTheme.colorScheme.error
    // The when expression has no else branch, so a new MotorConfigSyncState forces a branch here.
    // Only UnsupportedVersion, WriteRejected and Failed are marked as errors, and WriteSucceeded
    // adds the power-cycle hint only when ampsChanged is true.
    val (text, isError) = when (state) {
        MotorConfigSyncState.Idle ->
            (if (connected) "Controller connected." else "No controller connected.") to false
        MotorConfigSyncState.Reading -> "Reading from controller…" to false
        MotorConfigSyncState.Writing -> "Writing to controller…" to false
        is MotorConfigSyncState.ReadSucceeded ->
            "Loaded values from controller (firmware ${state.firmwareVersion})." to false
        is MotorConfigSyncState.WriteSucceeded ->
            ("Saved to controller." +
                if (state.ampsChanged) " Power-cycle the controller to apply the new max current." else "") to false
        is MotorConfigSyncState.UnsupportedVersion ->
            "Unsupported controller firmware (config version ${state.configVersion}). " +
                "Update the app or use the bbs-fw PC tool." to true
        MotorConfigSyncState.WriteRejected -> "The controller rejected the write." to true
        is MotorConfigSyncState.Failed -> state.message to true
    }
    // Color.Unspecified leaves non-error text in the default content colour instead of forcing
    // one.
    Text(
        text = text,
        color = if (isError) error else Color.Unspecified,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * level is the index of the row in motorConfig.levels, not an app level. appLevel is null except
 * in five-level Bafang mode.
 */
@Composable
private fun LevelRow(
    level: Int,
    appLevel: Int?,
    levelConfig: AssistLevelConfig,
    resetKey: Any?,
    onCurrentChange: (Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.width(72.dp), verticalArrangement = Arrangement.Top) {
            Text(
                text = if (level == 0) "Off" else level.toString(),
                style = MaterialTheme.typography.bodyLarge,
            )
            if (appLevel != null) {
                Text(
                    text = "app $appLevel",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // The field only reports edits through its callback; its shown value changes when the
        // parent passes a new levelConfig.
        DigitsOnlyField(
            value = levelConfig.targetCurrentPercent,
            onValueChange = onCurrentChange,
            modifier = Modifier.weight(1f),
            resetKey = resetKey,
            maxDigits = 3,
            contentDescription = "Level $level current percent",
        )

        DigitsOnlyField(
            value = levelConfig.maxSpeedPercent,
            onValueChange = onSpeedChange,
            modifier = Modifier.weight(1f),
            resetKey = resetKey,
            maxDigits = 3,
            contentDescription = "Level $level speed percent",
        )
    }
}

/**
 * Replaces one level in a copy of the list and returns a copied config, leaving the receiver's own
 * list untouched. For example, with index 3 only element 3 is transformed. An index outside levels
 * throws IndexOutOfBoundsException.
 */
private inline fun MotorConfig.withLevel(
    index: Int,
    transform: (AssistLevelConfig) -> AssistLevelConfig,
): MotorConfig {
    val newLevels = levels.toMutableList().apply {
        this[index] = transform(this[index])
    }
    return copy(levels = newLevels)
}

/*
 * Shows a dialog that asks for Bluetooth scan and connect permissions, scans for BLE devices while
 * they are granted, and lists what it finds so the user can pick one. The dialog keeps one scanner
 * for its lifetime and drives it from permission state. It reads the device list and any scan
 * error from the scanner's state flows. Each row is drawn by DeviceItem, which sends the tapped
 * device back up as an address and name.
 */
package com.sybevo.bafflingvision.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.transport.BleDeviceScanner

/**
 * The caller gets the picked device through onDeviceSelected, and the dialog stays open until
 * onDismiss closes it, because picking a row does not call onDismiss here.
 */
@Composable
fun BleDevicePickerDialog(
    onDeviceSelected: (address: String, name: String) -> Unit,
    onDismiss: () -> Unit,
    profile: BleDeviceScanner.ScanProfile = BleDeviceScanner.ScanProfile.NrfProxy,
    title: String = "Select Bluetooth Device"
) {
    // The scanner below is remembered without keys, so it keeps the context and profile from the
    // first composition even if a later call passes a different profile.
    val context = LocalContext.current

    // Create scanner once for this composition
    val scanner = remember { BleDeviceScanner(context, profile) }

    // Permission and scan state; the initial permission value is taken from the scanner
    val permissionsGranted = remember { mutableStateOf(scanner.hasPermissions()) }
    // Set only by the launcher callback, so it stays false until the user has answered the
    // permission prompt.
    val permissionDenied = remember { mutableStateOf(false) }
    // Holds the result of startScan, so a scan that fails to start never shows the scanning row.
    val scanning = remember { mutableStateOf(false) }

    // Permission launcher - only create once when composable first appears
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissionsGranted.value = permissions.values.all { it }
        // The permissions count as granted only if every requested one is granted, so refusing
        // either of the two marks them as denied.
        permissionDenied.value = !permissionsGranted.value
    }

    // Request permissions on first composition only (when permissions haven't been granted yet)
    // Use Unit as key since this should only request permissions once, not on every permissionsGranted change
    LaunchedEffect(Unit) {
        if (!permissionsGranted.value) {
            val perms = arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
            // The result comes back later through the callback above. When permissionsGranted
            // flips, the DisposableEffect below restarts.
            permissionLauncher.launch(perms)
        }
    }

    // Start scanning when permissions granted.
    // Use a DisposableEffect so we reliably stop the scan when permissions change.
    DisposableEffect(permissionsGranted.value) {
        if (permissionsGranted.value) {
            // When permissionsGranted goes from false to true, the old effect is disposed first,
            // so stopScan runs and scanning is set to false, and then this branch starts a new
            // scan.
            scanning.value = scanner.startScan()
        }
        onDispose {
            // Also runs when the dialog leaves composition, so closing it stops the scan.
            scanner.stopScan()
            scanning.value = false
        }
    }

    // Collect scanner state
    val devices by scanner.devices.collectAsState()
    val scanError by scanner.scanError.collectAsState()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The checks run in a fixed order: denial first, then scan error, then scanning.
                // If permission is granted but startScan returned false with no error, the last
                // branch shows the waiting text.
                if (permissionDenied.value) {
                    Text("Bluetooth permissions are required to scan for devices.")
                } else if (scanError != null) {
                    // A delegated property can't be smart-cast, so the null fallback is still
                    // needed after the check.
                    Text(scanError ?: "")
                } else if (scanning.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Scanning for ${profile.deviceLabel}…")
                        Spacer(Modifier.width(8.dp))
                        CircularProgressIndicator(Modifier.size(16.dp))
                    }
                } else {
                    Text("Waiting for Bluetooth permissions…")
                }
                Spacer(Modifier.padding(vertical = 4.dp))
                // If the list is empty and no scan is running, the else branch draws an empty
                // list.
                if (devices.isEmpty() && scanning.value) {
                    Text(
                        "No devices found yet",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                } else {
                    // The height cap keeps a long result list scrolling inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Addresses are used as item keys, so each address may appear only once in
                        // the list.
                        items(
                            devices,
                            key = { it.address }
                        ) { device ->
                            DeviceItem(
                                device = device,
                                onDeviceSelected = { onDeviceSelected(it.address, it.name) }
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * One scan result: name, address, signal strength and whether the device is already bonded. A tap
 * anywhere on the row picks it.
 */
@Composable
private fun DeviceItem(
    device: BleDeviceScanner.DiscoveredDevice,
    onDeviceSelected: (BleDeviceScanner.DiscoveredDevice) -> Unit
) {
    // clickable comes before padding, so the padded area around the text can also be tapped.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDeviceSelected(device) }
            .padding(vertical = 8.dp)
    ) {
        Text(device.name, style = MaterialTheme.typography.bodyLarge)
        Text(
            text = buildString {
                append(device.address)
                // An rssi of -62 gives the address followed by "  -62 dBm".
                append("  ${device.rssi} dBm")
                if (device.bonded) append("  (paired)")
            },
            style = MaterialTheme.typography.bodySmall
        )
    }
}

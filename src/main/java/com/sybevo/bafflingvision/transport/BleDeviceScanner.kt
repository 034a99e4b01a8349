/*
 * Runs a Bluetooth LE scan narrowed by a pluggable profile and publishes the results as observable
 * state. startScan checks permissions, adapter state and scanner availability in that order. At
 * the first failure it writes a message to scanError and returns false. Otherwise it clears both
 * flows and starts a low-latency scan with the profile's filters. Each result must pass the
 * profile's name test, and is then merged into devices by address and re-sorted by signal
 * strength. A platform scan failure is logged and set on scanError, and stopScan ends the scan
 * started by the last successful startScan.
 */
package com.sybevo.bafflingvision.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Scans for Bluetooth LE devices and collects the results.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BleDeviceScanner(
    private val context: Context,
    private val profile: ScanProfile = ScanProfile.NrfProxy
) {
    /**
     * Pairs a platform-level filter (scanFilters) with a name check (acceptsName) that runs on
     * every result that gets through. deviceLabel appears in the start-scan log line.
     */
    interface ScanProfile {
        val deviceLabel: String
        fun acceptsName(name: String?): Boolean
        fun scanFilters(): List<ScanFilter>

        /**
         * Matches on manufacturer data in the filter and also requires the advertised name to
         * start with DEVICE_NAME_PREFIX, so results without a name are dropped.
         */
        object NrfProxy : ScanProfile {
            override val deviceLabel: String = "nrfProxy devices"

            override fun acceptsName(name: String?): Boolean = isNrfProxyName(name)

            override fun scanFilters(): List<ScanFilter> = listOf(
                ScanFilter.Builder()
                    .setManufacturerData(MANUFACTURER_COMPANY_ID, MANUFACTURER_DATA_TAG)
                    .build()
            )
        }

        /**
         * Filters on the service UUID alone and accepts every name, so unnamed devices are kept
         * and shown under their address.
         */
        object HeartRate : ScanProfile {
            override val deviceLabel: String = "heart-rate monitors"

            override fun acceptsName(name: String?): Boolean = true

            override fun scanFilters(): List<ScanFilter> = listOf(
                ScanFilter.Builder()
                    .setServiceUuid(
                        ParcelUuid.fromString(HEART_RATE_SERVICE_UUID)
                    )
                    .build()
            )
        }
    }

    /**
     * address is the identity used when merging results. name falls back to the address when the
     * advertisement carries no name.
     */
    data class DiscoveredDevice(
        val name: String,
        val address: String,
        val rssi: Int,
        val bonded: Boolean
    )

    /**
     * Replaced with a new list on each result rather than mutated in place, so collectors see
     * every change.
     */
    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredDevice>> = _devices

    private val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError

    /**
     * Holds the scanner of the running scan, so stopScan can stop it with the same callback. It is
     * null before any successful start and after stopScan.
     */
    private var scanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.scanRecord?.deviceName
            if (!profile.acceptsName(name)) return
            val device = DiscoveredDevice(
                name = name ?: result.device.address,
                address = result.device.address,
                rssi = result.rssi,
                bonded = result.device.bondState == BluetoothDevice.BOND_BONDED
            )
            _devices.value = mergeDiscoveredDevice(_devices.value, device)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with code $errorCode")
            _scanError.value = "Bluetooth scan failed (code $errorCode)"
        }
    }

    /**
     * Both permissions must be granted; if either is missing, startScan fails before it touches
     * the adapter.
     */
    fun hasPermissions(): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun startScan(): Boolean {
        if (!hasPermissions()) {
            _scanError.value = "Bluetooth permissions not granted"
            return false
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) {
            _scanError.value = "Bluetooth is turned off"
            return false
        }
        val leScanner = adapter.bluetoothLeScanner
        if (leScanner == null) {
            _scanError.value = "Bluetooth LE scanning unavailable"
            return false
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Old results and errors are cleared only after every check passes, so a failed start
        // leaves the previous list visible.
        _devices.value = emptyList()
        _scanError.value = null
        scanner = leScanner
        leScanner.startScan(profile.scanFilters(), settings, scanCallback)
        Log.d(TAG, "Scan started (${profile.deviceLabel})")
        return true
    }

    fun stopScan() {
        try {
            // Any exception is logged and swallowed, so scanner is still reset to null below.
            scanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping scan", e)
        }
        scanner = null
    }

    companion object {
        private const val TAG = "BleDeviceScanner"

        const val DEVICE_NAME_PREFIX = "nrfProxy"
        const val MANUFACTURER_COMPANY_ID = 0xFFFF
        val MANUFACTURER_DATA_TAG = byteArrayOf(0x4E, 0x50)
        const val HEART_RATE_SERVICE_UUID = "0000180d-0000-1000-8000-00805f9b34fb"

        /**
         * Returns false for null and for any name without the prefix.
         */
        fun isNrfProxyName(name: String?): Boolean =
            name?.startsWith(DEVICE_NAME_PREFIX) == true

        /**
         * Replaces any entry with the same address and keeps the strongest signal first. For
         * example, [A at -60, B at -80] merged with A at -90 gives [B at -80, A at -90].
         */
        fun mergeDiscoveredDevice(
            current: List<DiscoveredDevice>,
            device: DiscoveredDevice
        ): List<DiscoveredDevice> = (current.filterNot { it.address == device.address } + device)
            .sortedByDescending { it.rssi }
    }
}

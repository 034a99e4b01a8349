/*
 * Keeps one GATT link to a single heart-rate strap and forwards its measurement notifications to a
 * HeartRateStream. connect and disconnect set the shared wanted flag. The open, teardown and retry
 * steps run as posts on one main-looper handler, so they happen in a fixed order. The GATT
 * callback walks connect, service discovery, notification enable and descriptor write, then
 * reports Connected. Any failure along that path posts dropAndRetry, which closes the link and
 * asks the reconnect policy for the delay before openGatt runs again.
 */
package com.sybevo.bafflingvision.heartrate

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.sybevo.bafflingvision.transport.connectGattCompat

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Connects to a chosen Bluetooth chest strap (heart-rate service 0x180D) and streams the live bpm
 * readings.
 *
 * Each instance targets one device and survives dropped links: it retries until you call
 * [disconnect].
 *
 * Needs the BLUETOOTH_CONNECT permission.
 */
@SuppressLint("MissingPermission")
class HeartRateMonitor(
    private val context: Context,
    private val deviceAddress: String,
    private val deviceName: String?,
    scope: CoroutineScope,
    private val stream: HeartRateStream = HeartRateStream(scope),
    private val reconnectPolicy: HrReconnectPolicy = HrReconnectPolicy()
) : HeartRateMonitorInterface {

    /**
     * Exposes the stream's flow as is; bpm values and clearing them on link loss belong to the
     * stream.
     */
    override val heartRateBpm: StateFlow<Int?> = stream.bpm

    private val _connectionState = MutableStateFlow(HrConnectionState.Disconnected)
    override val connectionState: StateFlow<HrConnectionState> = _connectionState

    @Volatile
    private var gatt: BluetoothGatt? = null

    @Volatile
    private var wanted = false

    private val handler = Handler(Looper.getMainLooper())

    override fun connect() {
        // A second connect while started would reset the policy and post a duplicate open, so it
        // is ignored.
        if (wanted) return
        wanted = true
        reconnectPolicy.reset()
        handler.post { openGatt() }
    }

    override fun disconnect() {
        wanted = false
        // Clears every pending openGatt and queued dropAndRetry, so none reopens the link after
        // this call.
        handler.removeCallbacksAndMessages(null)
        closeGatt()
        stream.onLinkClosed()
        _connectionState.value = HrConnectionState.Disconnected
    }

    private fun deviceLabel(): String = deviceName ?: deviceAddress

    private fun openGatt() {
        // Covers a retry firing after disconnect, and an open while a link already exists, which
        // would leak a second GATT.
        if (!wanted || gatt != null) return
        val granted = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        // A missing permission is not retried; the monitor stays idle until connect is called
        // again after disconnect.
        if (!granted) {
            Log.e(TAG, "BLUETOOTH_CONNECT not granted; heart-rate monitor idle")
            _connectionState.value = HrConnectionState.Disconnected
            return
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) {
            scheduleRetry("Bluetooth off")
            return
        }
        // A malformed address can never succeed, so it ends the attempt instead of scheduling a
        // retry.
        val device = try {
            adapter.getRemoteDevice(deviceAddress)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Invalid heart-rate device address $deviceAddress")
            _connectionState.value = HrConnectionState.Disconnected
            return
        }
        Log.i(TAG, "Connecting to ${deviceLabel()}")
        _connectionState.value = HrConnectionState.Connecting
        gatt = device.connectGattCompat(
            context = context,
            autoConnect = true,
            callback = gattCallback
        )
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a GATT that closeGatt already replaced or cleared fail this identity
            // check and are ignored.
            if (g !== gatt) return
            when {
                // Discovery starts only on a successful connect; a disconnect report is posted so
                // teardown runs on the handler thread.
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> g.discoverServices()
                newState == BluetoothProfile.STATE_DISCONNECTED ->
                    handler.post { dropAndRetry("link dropped (status $status)") }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            val hr = g.getService(HEART_RATE_SERVICE_UUID)?.getCharacteristic(HEART_RATE_MEASUREMENT_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || hr == null) {
                Log.w(TAG, "${deviceLabel()} has no heart-rate measurement characteristic")
                handler.post { dropAndRetry("no heart-rate service (status $status)") }
                return
            }
            val cccd = hr.getDescriptor(CCCD_UUID)
            // Notifications need both the local enable and the CCCD write; if either cannot start,
            // the link is rebuilt.
            if (!g.setCharacteristicNotification(hr, true) || cccd == null) {
                handler.post { dropAndRetry("could not enable notifications") }
                return
            }
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Subscribed to ${deviceLabel()}")
                // The backoff restarts only after a full subscribe, so attempts that connect but
                // fail later keep advancing the policy.
                reconnectPolicy.reset()
                _connectionState.value = HrConnectionState.Connected
            } else {
                handler.post { dropAndRetry("subscribe failed (status $status)") }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Only heart-rate measurement payloads reach the stream, which does the decoding.
            if (g !== gatt || characteristic.uuid != HEART_RATE_MEASUREMENT_UUID) return
            stream.onMeasurement(value)
        }

    }

    /**
     * Tears down the link and, if connecting is still wanted, schedules the next retry. Callbacks
     * only call this for the live [gatt].
     */
    private fun dropAndRetry(reason: String) {
        // The link is closed before the stream hears of it, so no measurement from the old GATT
        // follows onLinkClosed.
        closeGatt()
        stream.onLinkClosed()
        // If disconnect already cleared wanted, teardown still happens but no retry is queued.
        if (wanted) scheduleRetry(reason)
    }

    private fun scheduleRetry(reason: String) {
        val delayMs = reconnectPolicy.nextDelayMs()
        Log.i(TAG, "Heart-rate link retry in ${delayMs}ms ($reason)")
        // The state stays Connecting for the whole wait, matching the interface's promise for a
        // pending retry.
        _connectionState.value = HrConnectionState.Connecting
        handler.postDelayed({ openGatt() }, delayMs)
    }

    private fun closeGatt() {
        gatt?.let { g ->
            try {
                g.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting heart-rate GATT", e)
            }
            try {
                g.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error closing heart-rate GATT", e)
            }
        }
        // Clearing the field lets openGatt's guard pass on the next attempt and makes late
        // callbacks fail the identity check.
        gatt = null
    }

    companion object {
        private const val TAG = "HeartRateMonitor"
        val HEART_RATE_SERVICE_UUID: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT_UUID: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

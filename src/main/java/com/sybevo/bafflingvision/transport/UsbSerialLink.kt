/*
 * Connects to the first USB serial device that the usb-serial-for-android prober finds, asks for
 * USB permission through a broadcast when needed, and publishes the connection lifecycle on
 * uiState. connect runs attemptConnect, which either opens the port directly or leaves
 * usbPermissionReceiver to call connectToDevice once the user answers. A failed first attempt ends
 * in ConnectionError. A retry that finds no device or fails to open schedules the next retry on
 * the main looper after a fixed delay. An IOException from read or write closes the port and
 * starts that retry cycle. Bytes that are read or written successfully go to the optional debug
 * capture.
 */
package com.sybevo.bafflingvision.transport

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.state.UiState
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow

class UsbSerialLink(
    private val usbManager: UsbManager,
    private val context: Context,
    private val baud: Int,
    private val protocolDebugCapture: ProtocolDebugCapture? = null,
) : SerialLink {

    override val uiState = MutableStateFlow<UiState>(UiState.Disconnected)

    /**
     * Null means disconnected. read and write copy it into a local once, so a concurrent closePort
     * does not change the port that a call in progress uses.
     */
    @Volatile
    private var port: UsbSerialPort? = null

    override suspend fun emitMotorData(data: MotorUpdateData) {
        uiState.emit(UiState.MotorData(data))
    }

    override val isConnected: Boolean get() = port != null

    /**
     * True from scheduling until the delayed runnable runs or disconnect clears it. The runnable
     * does nothing once it is cleared, and onLinkError checks it to avoid stacking retries.
     */
    @Volatile
    private var reconnectPending = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops a second registration while a request is outstanding, and makes unregistering a no-op
     * when nothing is registered.
     */
    private var permissionReceiverRegistered = false

    private companion object {
        private const val TAG = "UsbSerialLink"
        private const val ACTION_USB_PERMISSION = "com.sybevo.bafflingvision.USB_PERMISSION"
        private const val RECONNECT_DELAY_MS = 3000L
    }

    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION != intent.action) return
            // Unregistered on the first matching broadcast; requestUsbPermission registers it
            // again for any later request.
            unregisterPermissionReceiver()

            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)

            if (granted && device != null) {
                // Probes the device the user approved instead of listing all devices again.
                val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
                if (driver == null) {
                    Log.e(TAG, "No serial driver for permitted device ${device.deviceName}")
                    uiState.value = UiState.ConnectionError("No driver for USB device.")
                    return
                }
                // initialAttempt is true even when the request came from a retry, so an open
                // failure after the grant shows ConnectionError and starts no retry loop.
                connectToDevice(driver, initialAttempt = true)
            } else {
                Log.i(TAG, "USB permission denied for ${device?.deviceName ?: "unknown device"}")
                // A denial schedules no retry and leaves NoPermission until connect is called
                // again.
                uiState.value = UiState.NoPermission
            }
        }
    }

    override fun connect() {
        attemptConnect(initialAttempt = true)
    }

    override fun disconnect() {
        // The pending flag is cleared and every queued runnable removed first, so a reconnect due
        // within the delay cannot reopen the port afterwards.
        reconnectPending = false
        handler.removeCallbacksAndMessages(null)
        unregisterPermissionReceiver()
        closePort()
        uiState.value = UiState.Disconnected
    }

    private fun attemptConnect(initialAttempt: Boolean) {
        if (initialAttempt) {
            // Retries keep the Reconnecting state set by scheduleReconnect and do not switch back
            // to Connecting.
            uiState.value = UiState.Connecting()
        }

        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

        if (availableDrivers.isEmpty()) {
            Log.e(TAG, "No USB devices found.")
            // With no device, a first attempt stops with an error, while a retry schedules another
            // retry.
            if (initialAttempt) {
                uiState.value = UiState.ConnectionError("No USB devices found.")
                return
            }
            scheduleReconnect("No USB devices found.")
            return
        }

        if (availableDrivers.size > 1) {
            Log.w(
                TAG,
                "${availableDrivers.size} USB serial devices attached; " +
                    "using the first (${availableDrivers[0].device.deviceName})",
            )
        }

        val driver = availableDrivers[0]
        val device = driver.device
        // Without permission the flow stops here and continues in usbPermissionReceiver.
        if (!usbManager.hasPermission(device)) {
            uiState.value = UiState.NoPermission
            Log.i(TAG, "Permission not found for ${device.deviceName}. Requesting...")
            requestUsbPermission(device)
            return
        }

        connectToDevice(driver, initialAttempt)
    }

    private fun connectToDevice(driver: UsbSerialDriver, initialAttempt: Boolean) {
        val device = driver.device
        Log.i(TAG, "Connecting to device: ${device.deviceName}")

        val connection = usbManager.openDevice(device)
        if (connection == null) {
            reportConnectFailure("Failed to open USB device connection.", initialAttempt)
            return
        }

        // Only the first port is used, opened as 8 data bits, 1 stop bit, no parity, at the
        // configured baud.
        val newPort = driver.ports[0]
        try {
            newPort.open(connection)
            newPort.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Assigned only after open and setParameters succeed, so isConnected never reports a
            // partly configured port.
            port = newPort
            uiState.value = UiState.Ready
            Log.i(TAG, "Successfully connected to port.")
        } catch (e: Exception) {
            Log.e(TAG, "Error opening port", e)
            // The partly opened port is closed before the failure is reported; an error from this
            // close is only logged.
            try { newPort.close() } catch (e2: Exception) { Log.e(TAG, "Error closing port", e2) }
            reportConnectFailure("Failed to open serial port: ${e.message}", initialAttempt)
        }
    }

    private fun requestUsbPermission(device: UsbDevice) {
        val intent = Intent(ACTION_USB_PERMISSION).apply {
            setPackage(context.packageName)
        }
        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
        // intent. Request code 0 makes repeated requests reuse the same PendingIntent.
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE,
        )
        if (!permissionReceiverRegistered) {
            ContextCompat.registerReceiver(
                context,
                usbPermissionReceiver,
                IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            permissionReceiverRegistered = true
        }
        usbManager.requestPermission(device, permissionIntent)
    }

    private fun unregisterPermissionReceiver() {
        if (!permissionReceiverRegistered) return
        // Cleared before the call, so the flag is false even if unregisterReceiver throws
        // IllegalArgumentException.
        permissionReceiverRegistered = false
        try {
            context.unregisterReceiver(usbPermissionReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Permission receiver already unregistered", e)
        }
    }

    private fun closePort() {
        // port is cleared before the close, so isConnected turns false even if close throws, and
        // a read or write that the close ends finds no port and schedules no reconnect.
        val closing = port
        port = null
        try {
            closing?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing port", e)
        }
    }

    private fun reportConnectFailure(message: String, initialAttempt: Boolean) {
        if (initialAttempt) {
            uiState.value = UiState.ConnectionError(message)
            return
        }
        scheduleReconnect(message)
    }

    private fun scheduleReconnect(reason: String) {
        Log.i(TAG, "Reconnecting ($reason) in ${RECONNECT_DELAY_MS}ms")
        uiState.value = UiState.Reconnecting(reason)
        reconnectPending = true
        handler.postDelayed({
            if (!reconnectPending) return@postDelayed
            reconnectPending = false
            // Skips the attempt if a port opened in the meantime, for example through the
            // permission receiver.
            if (port == null) {
                attemptConnect(initialAttempt = false)
            }
        }, RECONNECT_DELAY_MS)
    }

    private fun onLinkError(cause: IOException) {
        // While a reconnect is pending, further read/write failures schedule no second reconnect;
        // after disconnect closed the port, none at all.
        if (reconnectPending || port == null) return
        Log.w(TAG, "USB link error: ${cause.message}")
        closePort()
        scheduleReconnect("USB connection lost: ${cause.message}")
    }

    @Throws(IOException::class)
    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        // Throws without calling onLinkError, so calls made while disconnected never schedule a
        // reconnect.
        val activePort = port ?: throw IOException("USB port not open")
        return try {
            val n = activePort.read(dest, timeoutMs)
            // n may be 0 when the read times out; logRx writes nothing in that case.
            protocolDebugCapture?.logRx("USB", dest, n)
            n
        } catch (e: IOException) {
            onLinkError(e)
            throw e
        }
    }

    override fun write(data: ByteArray, timeoutMs: Int) {
        val activePort = port ?: throw IOException("USB port not open")
        // The SerialTimeoutException catch must stay ahead of the IOException catch, because it is
        // a subclass and would otherwise be treated as a lost link.
        try {
            activePort.write(data, timeoutMs)
            // Logged only after the write succeeds, so a failed write leaves no tx line.
            protocolDebugCapture?.logTx("USB", data)
        } catch (e: SerialTimeoutException) {
            // Treat timeout as expected behavior; don't report link error.
            throw e
        } catch (e: IOException) {
            onLinkError(e)
            throw e
        }
    }
}

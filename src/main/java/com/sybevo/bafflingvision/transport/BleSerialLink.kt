package com.sybevo.bafflingvision.transport

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.state.UiState
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * [SerialLink] over the Nordic UART Service (NUS).
 *
 * [connect] scans for the selected [deviceAddress], connects, pairs if needed and subscribes
 * to the TX notifications. Incoming bytes are buffered for [read]; [write] sends data in
 * MTU-sized chunks to the RX characteristic. Connection progress and errors are published
 * through [uiState]. Transient failures are retried automatically until [disconnect] is called
 * or a terminal error is reported.
 *
 * Timeouts and retries are scheduled on a [handler] bound to the main looper.
 */
class BleSerialLink(
    private val context: Context,
    private val deviceAddress: String?,
    /** Human-readable device name for log/error messages; falls back to [deviceAddress]. */
    private val deviceName: String?,
    private val protocolDebugCapture: ProtocolDebugCapture? = null,
) : SerialLink {

    override val uiState = MutableStateFlow<UiState>(UiState.Disconnected)

    // Timeouts, polls and retries all run on the main looper.
    private val handler = Handler(Looper.getMainLooper())

    private val readAssembler = BleReadAssembler()
    private val writeSerializer = BleWriteSerializer()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var ready = false
    @Volatile private var reconnectPending = false
    @Volatile private var scanInProgress = false
    /**
     * 23-byte default ATT MTU minus the 3-byte header gives 20 bytes until onMtuChanged updates
     * it.
     */
    @Volatile private var maxWritePayload = DEFAULT_ATT_MTU - ATT_HEADER_SIZE // 20

    // Consecutive failed connection attempts since the last success. A bonded remote that keeps
    // dropping us within seconds of connecting points to a stale bond.
    @Volatile private var connectFailures = 0

    // Elapsed-realtime when connectGatt was called. Used to tell an immediate drop after
    // connecting apart from an attempt that merely timed out.
    @Volatile private var connectAttemptStartMs = 0L

    // Guards against double-processing a single connection attempt: both the connect timeout
    // and onConnectionStateChange can report the same failure. Cleared when a new attempt
    // starts and set once the attempt succeeded or failed.
    @Volatile private var attemptHandled = false

    // The TX CCC descriptor waiting for the link to be bonded before notifications can be
    // enabled. Non-null while we wait for pairing to complete, null otherwise.
    @Volatile private var pendingCccd: BluetoothGattDescriptor? = null

    // True after the first CCC write failed for security; the second failure is terminal
    // (emit ConnectionError) instead of waiting for a bond again.
    @Volatile private var cccRetried = false

    // True while the BOND_STATE_CHANGED receiver is registered, so it is registered and
    // unregistered only once.
    @Volatile private var bondReceiverRegistered = false

    /** Returns true once the link is connected and subscribed to notifications. */
    override val isConnected: Boolean get() = ready

    /** Pushes an already-parsed motor frame to observers. */
    override suspend fun emitMotorData(data: MotorUpdateData) {
        uiState.emit(UiState.MotorData(data))
    }

    /**
     * Messages fall back to the address, then to a generic label.
     */
    private fun deviceLabel(): String = deviceName ?: deviceAddress ?: "Bluetooth device"

    // Scans for the target device and connects as soon as it is found.
    private val connectScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can still arrive after stopScan, and the flag stops them from starting a
            // second connection. Addresses are compared ignoring case.
            if (!scanInProgress || result.device.address.equals(deviceAddress, ignoreCase = true).not()) return
            stopConnectScan()
            Log.i(TAG, "Found ${deviceLabel()}, connecting")
            // A new attempt starts here, so the double-processing guard is reset and the start
            // time is recorded before connectGatt.
            attemptHandled = false
            connectAttemptStartMs = SystemClock.elapsedRealtime()
            handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
            gatt = result.device.connectGattCompat(context, autoConnect = false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Connect scan failed with code $errorCode")
            stopConnectScan()
            scheduleReconnect("Bluetooth scan failed (code $errorCode)")
        }
    }

    private val scanTimeoutRunnable = Runnable {
        if (scanInProgress) {
            stopConnectScan()
            scheduleReconnect("${deviceLabel()} not found. Is it powered on and in range?")
        }
    }

    private val connectTimeoutRunnable = Runnable {
        Log.w(TAG, "Connect attempt to ${deviceLabel()} timed out")
        resolveFailedAttempt()
    }

    // Starts a fresh connection attempt to the selected device.
    override fun connect() {
        // Repeated calls during an attempt or while connected are no-ops and do not reset the
        // counters below.
        if (gatt != null || scanInProgress) {
            Log.d(TAG, "connect() ignored, already scanning/connecting/connected")
            return
        }
        // A user-initiated connect clears the failure history, so the thresholds count from zero
        // again.
        connectFailures = 0
        cccRetried = false
        attemptHandled = false
        openGatt(fromUserAction = true)
    }

    @SuppressLint("MissingPermission") // Required permissions are checked before scanning.
    private fun openGatt(fromUserAction: Boolean) {
        val address = deviceAddress
        if (address.isNullOrBlank()) {
            uiState.value = UiState.ConnectionError("No Bluetooth device selected. Pick one in Settings.")
            return
        }
        val permissionsGranted = listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        ).all { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
        if (!permissionsGranted) {
            Log.e(TAG, "Bluetooth permissions not granted")
            uiState.value = UiState.NoPermission
            return
        }

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            uiState.value = UiState.ConnectionError("Bluetooth is turned off")
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            uiState.value = UiState.ConnectionError("Bluetooth LE scanning unavailable")
            return
        }

        registerBondReceiver()
        Log.i(TAG, "Scanning for ${deviceLabel()} ($address), initialAttempt=$fromUserAction")
        // Retries keep the Reconnecting or Pairing message that scheduleRetry already set.
        if (fromUserAction) uiState.value = UiState.Connecting()

        // The builder throws IllegalArgumentException for an address that is not in valid
        // Bluetooth address form.
        val filter = try {
            ScanFilter.Builder().setDeviceAddress(address).build()
        } catch (_: IllegalArgumentException) {
            uiState.value = UiState.ConnectionError("Invalid Bluetooth device address: $address")
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Set before startScan so that early results pass the guard in onScanResult.
        scanInProgress = true
        scanner.startScan(listOf(filter), settings, connectScanCallback)
        handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS)
    }

    @SuppressLint("MissingPermission")
    private fun stopConnectScan() {
        scanInProgress = false
        handler.removeCallbacks(scanTimeoutRunnable)
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            adapter?.bluetoothLeScanner?.stopScan(connectScanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping connect scan", e)
        }
    }

    /**
     * Called after a transient failure: shows [UiState.Reconnecting] and retries the scan
     * after [RECONNECT_DELAY_MS].
     */
    private fun scheduleReconnect(message: String) = scheduleRetry(UiState.Reconnecting(message))

    /**
     * Called while pairing is still unresolved: shows [UiState.Connecting]("Pairing…") and
     * retries the scan after the same delay.
     */
    private fun schedulePairingRetry() = scheduleRetry(UiState.Connecting("Pairing…"))

    private fun scheduleRetry(state: UiState) {
        Log.i(TAG, "Retry in ${RECONNECT_DELAY_MS}ms (showing $state)")
        uiState.value = state
        // The flag lets disconnect() and failConnection() cancel a retry that is already queued.
        // The runnable checks it before reopening.
        reconnectPending = true
        handler.postDelayed({
            if (reconnectPending) {
                reconnectPending = false
                // If connect() started a scan or connection during the delay, the retry does
                // nothing rather than open a second one.
                if (gatt == null && !scanInProgress) openGatt(fromUserAction = false)
            }
        }, RECONNECT_DELAY_MS)
    }

    // Listens for bond state changes of the target device while a connection is in progress.
    private fun registerBondReceiver() {
        if (bondReceiverRegistered) return
        androidx.core.content.ContextCompat.registerReceiver(
            context,
            bondReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            androidx.core.content.ContextCompat.RECEIVER_EXPORTED,
        )
        bondReceiverRegistered = true
    }

    private fun unregisterBondReceiver() {
        if (!bondReceiverRegistered) return
        try {
            context.unregisterReceiver(bondReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Bond receiver already unregistered", e)
        }
        bondReceiverRegistered = false
    }

    /**
     * Resolves a connection attempt that failed or was dropped. An attempt dropped while
     * bonding is retried without penalty; other failures are counted, and after enough
     * consecutive ones a terminal error with a hint is shown.
     *
     * Called from both [gattCallback] (disconnect) and [connectTimeoutRunnable]; guarded by
     * [attemptHandled] so the same failure is never processed twice.
     */
    private fun resolveFailedAttempt() {
        // The connect timeout and onConnectionStateChange can both report one attempt. Only the
        // first caller gets past this guard, and the flag is set before any teardown.
        if (attemptHandled) return
        attemptHandled = true
        handler.removeCallbacks(connectTimeoutRunnable)

        // While bonding is in progress the user may still be at the pairing dialog, so the drop is
        // neither counted nor treated as terminal.
        val bondState = currentBondState()
        if (bondState == BluetoothDevice.BOND_BONDING) {
            Log.i(TAG, "Attempt dropped while bonding; retrying without penalty")
            cleanup()
            schedulePairingRetry()
            return
        }

        // Measured from the connectGatt call in the scan callback. For example, a start at 10,000
        // ms and a drop at 13,500 ms gives 3,500 ms, which is under IMMEDIATE_DISCONNECT_MS and so
        // counts as an immediate drop.
        val elapsedMs = SystemClock.elapsedRealtime() - connectAttemptStartMs
        val alreadyBonded = bondState == BluetoothDevice.BOND_BONDED
        val immediateDisconnect = elapsedMs < IMMEDIATE_DISCONNECT_MS

        // The counter includes every failed attempt since the last success, not just immediate
        // drops. With STALE_BOND_THRESHOLD = 2, a bonded timeout followed by a bonded drop after
        // 1,200 ms already ends in the stale-bond error. With LOCKOUT_THRESHOLD = 3, the third
        // unbonded failure is terminal.
        connectFailures++
        Log.w(TAG, "Failed attempt #$connectFailures (bonded=$alreadyBonded, elapsed=${elapsedMs}ms)")
        cleanup()

        if (alreadyBonded && immediateDisconnect && connectFailures >= STALE_BOND_THRESHOLD) {
            failConnection(
                "Pairing with ${deviceLabel()} is out of date — forget it in Android's Bluetooth " +
                    "settings, then reconnect.",
            )
            return
        }
        if (!alreadyBonded && connectFailures >= LOCKOUT_THRESHOLD) {
            // Likely cause: the device is already paired to another phone.
            failConnection(
                "Can't connect to ${deviceLabel()}. It may be paired to another phone — " +
                    "hold the reset button on the device while powering it on to unpair it.",
            )
            return
        }
        if (!alreadyBonded) {
            schedulePairingRetry()
        } else {
            scheduleReconnect("Connecting to ${deviceLabel()}…")
        }
    }

    @SuppressLint("MissingPermission")
    private fun currentBondState(): Int {
        // A missing or invalid address is reported as BOND_NONE, so the attempt is counted as
        // unbonded.
        val address = deviceAddress ?: return BluetoothDevice.BOND_NONE
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: return BluetoothDevice.BOND_NONE
        return try {
            adapter.getRemoteDevice(address).bondState
        } catch (_: IllegalArgumentException) {
            BluetoothDevice.BOND_NONE
        }
    }

    // Called once the bond is in place while a CCC write is pending. Enables notifications
    // and re-arms the connect timeout so a hung attempt does not stay in Connecting forever.
    // If the CCC write is refused immediately, it is tried once more after
    // CCC_RETRY_DELAY_MS, provided the same gatt is still current and not yet ready.
    @SuppressLint("MissingPermission") // gatt was obtained after the BLUETOOTH_CONNECT check.
    private fun onBonded() {
        val g = gatt ?: return
        val cccd = pendingCccd ?: return
        Log.i(TAG, "Bonded with ${deviceLabel()} — enabling notifications")
        // Cleared before writing, so if the broadcast and the poll both report BOND_BONDED, the
        // second call returns early and the CCC is written only once.
        pendingCccd = null
        handler.removeCallbacks(bondPollRunnable)
        handler.removeCallbacks(connectTimeoutRunnable)
        // The timeout was removed while waiting for pairing, so it is armed again here. Without
        // it, a CCC write that never completes would leave the UI in Connecting indefinitely.
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
        if (!writeCcc(g, cccd)) {
            handler.postDelayed({
                // Retry only if no reconnect has replaced this gatt and no earlier write has
                // already succeeded.
                if (gatt === g && !ready) {
                    writeCcc(g, cccd)
                }
            }, CCC_RETRY_DELAY_MS)
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
            val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            // Broadcasts for other devices are ignored. openGatt returns before registering the
            // receiver when deviceAddress is null or blank.
            if (!device?.address.equals(deviceAddress, ignoreCase = true)) return
            // Int.MIN_VALUE matches no bond state, so a missing extra falls through the when
            // without effect.
            val bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
            val prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE)
            Log.d(TAG, "Bond state $prev -> $bond for ${deviceLabel()}")
            when (bond) {
                BluetoothDevice.BOND_BONDING -> {
                    // Pairing is in progress; the user may take a while, so stop the
                    // connect timeout.
                    handler.removeCallbacks(connectTimeoutRunnable)
                    uiState.value = UiState.Connecting("Pairing…")
                }
                BluetoothDevice.BOND_BONDED -> onBonded()
                BluetoothDevice.BOND_NONE -> {
                    // Only a transition out of BONDING means the pairing was rejected or failed.
                    if (prev == BluetoothDevice.BOND_BONDING) {
                        failConnection("Pairing with ${deviceLabel()} was rejected or failed. Try again.")
                    }
                }
            }
        }
    }

    // Polls the bond state while a CCC write waits for a bond, in case the
    // BOND_STATE_CHANGED broadcast is missed. Stops once onBonded runs or the attempt
    // has been torn down (gatt or pendingCccd cleared).
    private val bondPollRunnable = object : Runnable {
        override fun run() {
            // The poll chain stops once the wait is over or the connection has been torn down.
            if (pendingCccd == null || gatt == null) return
            if (currentBondState() == BluetoothDevice.BOND_BONDED) {
                Log.w(TAG, "Bond completion detected by poll (broadcast missed)")
                onBonded()
                return
            }
            handler.postDelayed(this, BOND_POLL_INTERVAL_MS)
        }
    }

    // (Re)starts polling [bondPollRunnable].
    private fun startBondPoll() {
        // The pending run is removed first, so only one poll chain is ever active.
        handler.removeCallbacks(bondPollRunnable)
        handler.postDelayed(bondPollRunnable, BOND_POLL_INTERVAL_MS)
    }

    // Writes the ENABLE_NOTIFICATION_VALUE to the CCC descriptor. Returns true on success,
    // false if the BLE stack refused immediately. The caller decides whether to retry.
    @SuppressLint("MissingPermission") // g was obtained after the BLUETOOTH_CONNECT check.
    private fun writeCcc(g: BluetoothGatt, cccd: BluetoothGattDescriptor): Boolean {
        val status = g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // Zero is the success code returned by the int-returning writeDescriptor. Any other value
        // means the stack did not queue the write.
        return if (status == 0) {
            true
        } else {
            Log.w(TAG, "writeDescriptor(CCC) returned $status")
            false
        }
    }

    // Tears down the connection/scan and stops all retries.
    override fun disconnect() {
        reconnectPending = false
        if (scanInProgress) stopConnectScan()
        // Drop every pending timeout, poll and retry so none of them fires after disconnect().
        handler.removeCallbacksAndMessages(null)
        // cleanup() closes the GATT connection but does not emit a state itself.
        cleanup()
        unregisterBondReceiver()
        uiState.value = UiState.Disconnected
    }

    // Drops the GATT object and per-connection state; scheduled retries are left alone.
    @SuppressLint("MissingPermission")
    private fun cleanup() {
        // ready is cleared first, so an in-progress write loop sees isReady() as false and
        // read() starts throwing.
        ready = false
        writeCharacteristic = null
        pendingCccd = null
        cccRetried = false
        handler.removeCallbacks(connectTimeoutRunnable)
        handler.removeCallbacks(bondPollRunnable)
        readAssembler.clear()
        writeSerializer.reset()
        gatt?.let {
            try {
                it.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting GATT", e)
            }
            try {
                it.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error closing GATT", e)
            }
        }
        // After this, any callback from the closed gatt fails the identity check in gattCallback.
        gatt = null
    }

    // Terminal error: stop everything and surface [message] for a manual retry.
    private fun failConnection(message: String) {
        Log.e(TAG, message)
        // Marks the attempt as handled, so a later timeout or disconnect callback from the same
        // attempt cannot schedule a retry after the terminal error.
        attemptHandled = true
        reconnectPending = false
        if (scanInProgress) stopConnectScan()
        handler.removeCallbacks(connectTimeoutRunnable)
        cleanup()
        unregisterBondReceiver()
        uiState.value = UiState.ConnectionError(message)
    }

    // Each callback first checks that it belongs to the current gatt, so a late callback
    // from a superseded connection cannot tear down the new one.
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (gatt != this@BleSerialLink.gatt) {
                Log.d(TAG, "Ignoring stale onConnectionStateChange (status=$status newState=$newState)")
                return
            }
            Log.d(TAG, "onConnectionStateChange status=$status newState=$newState")
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Service discovery is started from onMtuChanged, so this request must call back.
                // If it never does, the connect timeout ends the attempt.
                gatt.requestMtu(REQUESTED_MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // ready separates a link that had been set up and then dropped from an attempt
                // that never finished. Only the second kind counts toward the failure thresholds.
                if (ready) {
                    // A drop after a successful subscription starts the failure count from zero.
                    connectFailures = 0 // the connection had been established before the drop
                    cleanup()
                    scheduleReconnect("Bluetooth connection to ${deviceLabel()} lost")
                } else {
                    resolveFailedAttempt()
                }
            } else if (ready) {
                cleanup()
                scheduleReconnect("Bluetooth connection error (status $status)")
            } else {
                resolveFailedAttempt()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (gatt != this@BleSerialLink.gatt) return
            // An unsuccessful negotiation leaves the ATT MTU at the 23-byte default — use that
            // for our estimate rather than trusting the (unchanged) reported value.
            val effective = if (status == BluetoothGatt.GATT_SUCCESS) mtu else DEFAULT_ATT_MTU
            // For example, a negotiated MTU of 247 gives 244 bytes per chunk, and a failed
            // negotiation gives 23 - 3 = 20.
            maxWritePayload = effective - ATT_HEADER_SIZE
            Log.d(TAG, "MTU negotiated: $mtu (payload $maxWritePayload)")
            gatt.discoverServices()
        }

        @SuppressLint("MissingPermission") // setCharacteristicNotification/writeDescriptor/createBond need BLUETOOTH_CONNECT, checked before scanning.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (gatt != this@BleSerialLink.gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnection("Bluetooth service discovery failed (status $status)")
                return
            }
            val service = gatt.getService(NUS_SERVICE_UUID) ?: run {
                failConnection("${deviceLabel()} does not offer the UART service")
                return
            }
            val rx = service.getCharacteristic(NUS_RX_CHAR_UUID)
            val tx = service.getCharacteristic(NUS_TX_CHAR_UUID)
            if (rx == null || tx == null) {
                failConnection("${deviceLabel()} is missing the UART characteristics")
                return
            }
            writeCharacteristic = rx

            if (!gatt.setCharacteristicNotification(tx, true)) {
                failConnection("Failed to enable Bluetooth notifications")
                return
            }
            val cccd = tx.getDescriptor(CCCD_UUID) ?: run {
                failConnection("${deviceLabel()} is missing the notification descriptor")
                return
            }
            // Notifications are enabled directly when bonded. The connect timeout armed in the
            // scan callback stays active until onDescriptorWrite succeeds.
            if (gatt.device.bondState == BluetoothDevice.BOND_BONDED) {
                writeCcc(gatt, cccd)
                return
            }
            // Not bonded yet: start pairing first and enable notifications once the bond
            // is in place (via bondReceiver or the bond poll).
            Log.i(TAG, "Not bonded; initiating pairing (createBond) before enabling notifications")
            pendingCccd = cccd
            // Pairing may wait on the user, so no timeout runs. The attempt ends via onBonded, a
            // BOND_NONE after BONDING, or a disconnect.
            handler.removeCallbacks(connectTimeoutRunnable)
            startBondPoll()
            uiState.value = UiState.Connecting("Pairing…")
            if (!gatt.device.createBond()) {
                Log.w(TAG, "createBond() returned false; falling back to waiting for a bond")
                // The bond poll keeps waiting; the connect timeout ends the attempt if no
                // bond shows up.
                handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (gatt != this@BleSerialLink.gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Connected and subscribed to ${deviceLabel()}")
                ready = true
                connectFailures = 0
                attemptHandled = true
                pendingCccd = null
                handler.removeCallbacks(connectTimeoutRunnable)
                uiState.value = UiState.Ready
            } else if (status == GATT_INSUFFICIENT_AUTHENTICATION ||
                status == GATT_INSUFFICIENT_ENCRYPTION
            ) {
                // The CCC write needs a secure link. Wait for the bond once, then write
                // it again from onBonded().
                if (cccRetried) {
                    failConnection("Couldn't secure the Bluetooth link to ${deviceLabel()}")
                    return
                }
                cccRetried = true
                pendingCccd = descriptor
                handler.removeCallbacks(connectTimeoutRunnable)
                uiState.value = UiState.Connecting("Pairing…")
                Log.i(TAG, "CCC write needs a secure link (status $status); waiting for bond (bondState=${gatt.device.bondState})")
                // The bond already exists, so no BOND_STATE_CHANGED broadcast will come and
                // onBonded must be called directly.
                if (gatt.device.bondState == BluetoothDevice.BOND_BONDED) {
                    // Already bonded, so no BOND_STATE_CHANGED will arrive.
                    onBonded()
                } else {
                    startBondPoll()
                }
            } else {
                failConnection("Failed to subscribe to Bluetooth notifications (status $status)")
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (gatt != this@BleSerialLink.gatt || characteristic.uuid != NUS_TX_CHAR_UUID) return
            // Empty notifications carry no data and are not passed to the assembler.
            if (value.isEmpty()) return
            readAssembler.offer(value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (gatt != this@BleSerialLink.gatt) return
            writeSerializer.onWriteComplete()
        }
    }

    // Reads buffered notification bytes into dest; only allowed while connected.
    @Throws(IOException::class)
    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        if (!ready) throw IOException("Bluetooth not connected")
        val n = readAssembler.read(dest, timeoutMs)
        protocolDebugCapture?.logRx("BLE", dest, n)
        return n
    }

    // Writes data to the NUS RX characteristic in chunks of at most maxWritePayload bytes.
    @SuppressLint("MissingPermission") // g and rx were obtained from the connected gatt.
    @Throws(IOException::class)
    override fun write(data: ByteArray, timeoutMs: Int) {
        val g = gatt
        val rx = writeCharacteristic
        // gatt and the characteristic are captured once, so every chunk of this call goes to the
        // same connection.
        if (!ready || g == null || rx == null) throw IOException("Bluetooth not connected")
        writeSerializer.write(
            data = data,
            maxPayload = maxWritePayload,
            timeoutMs = timeoutMs,
            isReady = { ready },
            sendChunk = { chunk ->
                g.writeCharacteristic(rx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            },
        )
        // Logged only after the serializer returns normally. A throwing write records nothing.
        protocolDebugCapture?.logTx("BLE", data)
    }

    companion object {
        private const val TAG = "BleSerialLink"
        private const val RECONNECT_DELAY_MS = 3_000L
        /**
         * Together with RECONNECT_DELAY_MS, each search that fails to find the device takes about
         * 10 s + 3 s = 13 s before the next scan starts.
         */
        private const val SCAN_TIMEOUT_MS = 10_000L

        // How long a connection attempt may take before it is treated as failed.
        private const val CONNECT_TIMEOUT_MS = 15_000L

        // Interval of the bond-state poll while waiting for pairing to complete.
        private const val BOND_POLL_INTERVAL_MS = 1_000L

        // Delay before retrying a CCC write the stack refused right after bonding.
        private const val CCC_RETRY_DELAY_MS = 500L

        // A drop sooner than this after connecting counts as immediate; together with
        // BOND_BONDED it points to a stale bond.
        private const val IMMEDIATE_DISCONNECT_MS = 5_000L

        // Failed attempts (while not yet bonded) before assuming the device is paired to
        // another phone.
        private const val LOCKOUT_THRESHOLD = 3

        // Immediate failed attempts (while bonded) before concluding the bond is stale and
        // needs to be forgotten in settings.
        private const val STALE_BOND_THRESHOLD = 2

        // Nordic UART Service (NUS)
        val NUS_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_RX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e") // write
        val NUS_TX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e") // notify
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Default ATT MTU before negotiation. */
        private const val DEFAULT_ATT_MTU = 23
        /** Subtract the ATT write opcode and handle to get usable payload per packet. */
        private const val ATT_HEADER_SIZE = 3
        /** MTU we ask for; Android negotiates down to what the remote supports. */
        private const val REQUESTED_MTU = 247
        // GATT status codes (0x05/0x0F) signalling that the CCC descriptor write
        // needs a secure (bonded/encrypted) link.
        private const val GATT_INSUFFICIENT_AUTHENTICATION = 5
        private const val GATT_INSUFFICIENT_ENCRYPTION = 15
    }
}

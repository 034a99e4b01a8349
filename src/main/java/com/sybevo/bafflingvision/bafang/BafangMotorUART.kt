/*
 * Polls a motor controller over a serial link with short read requests, one opcode per tick, and
 * decodes each reply into snapshot fields that go out as one MotorUpdateData after each full pass
 * of the read rotation. The assistLevel, walkMode and lights setters only raise dirty flags.
 * pollOnce then sends one pending control write in place of a read, but only after the first good
 * reply, and also keeps ride mode and speed limit in line with isRestricted and maxSpeed. Failed
 * reads count toward an inactive state, in which only status is probed. runConfigSession stops and
 * joins the poll loop before config bytes use the link, and disconnect aborts any session and
 * sends assist level zero.
 */
package com.sybevo.bafflingvision.bafang

import android.util.Log
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.sybevo.bafflingvision.bafang.BafangSettings.AssistLevels
import com.sybevo.bafflingvision.bafang.BafangSettings.FirmwareVariant
import com.sybevo.bafflingvision.bafang.BafangSettings.RangeFieldContent
import com.sybevo.bafflingvision.bafang.BafangSettings.RideMode
import com.sybevo.bafflingvision.motor.BafangExtendedData
import com.sybevo.bafflingvision.motor.MotorCommunicatorBaseWithSetup
import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.transport.SerialLink
import com.sybevo.bafflingvision.transport.additiveChecksum as transportAdditiveChecksum
import java.io.IOException
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class BafangMotorUART(
    link: SerialLink,
    preferences: PreferencesRepositoryInterface,
    parentScope: CoroutineScope
) : MotorCommunicatorBaseWithSetup(link, preferences, parentScope) {
    companion object {
        private const val TAG = "BafangMotorUART"

        const val BAUD = 1200

        /**
         * First byte of every read request built by readRequest.
         */
        const val REQUEST_TYPE_READ: Byte = 0x11

        /**
         * First byte of every write request built in this companion.
         */
        const val REQUEST_TYPE_WRITE: Byte = 0x16

        /**
         * Timeout passed to link.write; if it runs out, writeToLink reports failure.
         */
        private const val WRITE_TIMEOUT_MS = 100

        /**
         * Read opcodes; responseLength gives their reply sizes and parseResponse decodes their
         * replies.
         */
        const val OPCODE_READ_STATUS: Byte = 0x08
        const val OPCODE_READ_BATTERY: Byte = 0x11
        const val OPCODE_READ_CURRENT: Byte = 0x0A
        const val OPCODE_READ_SPEED: Byte = 0x20
        const val OPCODE_READ_MOVING: Byte = 0x31
        const val OPCODE_READ_VOLTAGE: Byte = 0x24
        const val OPCODE_READ_RANGE: Byte = 0x22
        const val OPCODE_WRITE_PAS: Byte = 0x0B
        const val OPCODE_WRITE_MODE: Byte = 0x0C

        const val OPCODE_WRITE_SPEED_LIMIT: Byte = 0x1F
        const val OPCODE_WRITE_LIGHTS: Byte = 0x1A
        /**
         * Sent as the PAS register in place of any level while walkMode is set.
         */
        const val PAS_WALK: Byte = 0x06
        const val LIGHTS_ON: Byte = 0xF1.toByte()
        const val LIGHTS_OFF: Byte = 0xF0.toByte()

        /**
         * Only WHEEL_MOVING reads as moving; decodeMoving maps every other value, this one
         * included, to false.
         */
        const val WHEEL_STATIONARY = 0x30

        const val WHEEL_MOVING = 0x31

        /**
         * STATUS_NORMAL and STATUS_BRAKING are the only codes isFaultStatus does not treat as
         * faults.
         */
        const val STATUS_NORMAL = 0x01

        const val STATUS_BRAKING = 0x03

        // Controller PAS byte for each controller level 0-9
        internal val PAS_LEVEL_CODES = byteArrayOf(0, 1, 0x0B, 0x0C, 0x0D, 2, 0x15, 0x16, 0x17, 3)

        /**
         * Maps a user level to an index into PAS_LEVEL_CODES that always lies in 0..9. In
         * five-level mode, level 3 gives 3*2-1 = 5, and PAS_LEVEL_CODES[5] is 2. Level 7 is first
         * capped to 5, which gives 9. In NINE mode level 12 gives 9, and any level of zero or less
         * gives 0.
         */
        internal fun controllerLevel(assistLevel: Int, assistLevels: AssistLevels): Int =
            when {
                assistLevel <= 0 -> 0
                assistLevels == AssistLevels.NINE -> assistLevel.coerceAtMost(9)
                else -> (assistLevel.coerceAtMost(5) * 2) - 1
            }

        /**
         * Deadline for every byte of one poll reply, counted from just after the request is
         * written.
         */
        const val RESPONSE_TIMEOUT_MS = 200L

        const val POLL_INTERVAL_MS = 80L

        /**
         * Added to POLL_INTERVAL_MS after a failed read, so the next tick comes after 130 ms.
         */
        const val GARBLE_BACKOFF_MS = 50L

        /**
         * disconnect sends the zero-assist write this many times, with three 50 ms gaps between
         * them.
         */
        private const val SHUTOFF_WRITE_COUNT = 4

        private const val SHUTOFF_WRITE_GAP_MS = 50L

        /**
         * This many failed reads in a row make controllerActive false, and pollOnce then only
         * probes status.
         */
        const val INACTIVE_AFTER_TIMEOUTS = 3

        const val INACTIVE_PROBE_INTERVAL_MS = 500L

        private const val CONFIG_EXCHANGE_TIMEOUT_MS = 3000L

        /**
         * Longest a single link.read may wait, so that the deadline and abortConfigSession are
         * checked again at least this often.
         */
        private const val READ_SLICE_TIMEOUT_MS = 50

        fun additiveChecksum(data: ByteArray, offset: Int = 0, length: Int = data.size): Byte =
            transportAdditiveChecksum(data, offset, length)

        /**
         * Throws for any opcode without a fixed reply. performRead only passes status and rotation
         * opcodes, and all of them are covered.
         */
        fun responseLength(opcode: Byte): Int = when (opcode) {
            OPCODE_READ_STATUS -> 1
            OPCODE_READ_BATTERY, OPCODE_READ_CURRENT, OPCODE_READ_MOVING -> 2
            OPCODE_READ_SPEED, OPCODE_READ_RANGE, OPCODE_READ_VOLTAGE -> 3
            else -> throw IllegalArgumentException("Not a polled read opcode: $opcode")
        }

        /**
         * Range and voltage requests carry one extra 0x00 byte; the other reads are two bytes.
         */
        fun readRequest(opcode: Byte): ByteArray =
            if (opcode == OPCODE_READ_RANGE || opcode == OPCODE_READ_VOLTAGE)
                byteArrayOf(REQUEST_TYPE_READ, opcode, 0x00)
            else
                byteArrayOf(REQUEST_TYPE_READ, opcode)

        /**
         * Builds a four-byte PAS write whose last byte is the additive checksum of the first
         * three. Walk mode overrides the assist level.
         */
        fun writePasRequest(
            assistLevel: Int,
            walkMode: Boolean,
            assistLevels: AssistLevels,
        ): ByteArray {
            val reg = if (walkMode) PAS_WALK else PAS_LEVEL_CODES[controllerLevel(assistLevel, assistLevels)]
            return byteArrayOf(REQUEST_TYPE_WRITE, OPCODE_WRITE_PAS, reg, 0x00)
                .also { it[3] = additiveChecksum(it, length = 3) }
        }

        /**
         * Three bytes with no checksum, unlike the PAS, mode and speed-limit writes.
         */
        fun writeLightsRequest(on: Boolean): ByteArray =
            byteArrayOf(REQUEST_TYPE_WRITE, OPCODE_WRITE_LIGHTS, if (on) LIGHTS_ON else LIGHTS_OFF)

        fun writeRideModeRequest(mode: RideMode): ByteArray =
            byteArrayOf(REQUEST_TYPE_WRITE, OPCODE_WRITE_MODE, mode.wireValue, 0x00)
                .also { it[3] = additiveChecksum(it, length = 3) }

        /**
         * Sends the low 16 bits of rpm big-endian, followed by a checksum over the first four
         * bytes. For example, 300 rpm goes out as 0x01, 0x2C.
         */
        fun writeSpeedLimitRequest(rpm: Int): ByteArray =
            byteArrayOf(
                REQUEST_TYPE_WRITE,
                OPCODE_WRITE_SPEED_LIMIT,
                ((rpm shr 8) and 0xFF).toByte(),
                (rpm and 0xFF).toByte(),
                0x00
            ).also { it[4] = additiveChecksum(it, length = 4) }

        /**
         * The reply counts as valid only when its two bytes match, and it then yields that byte
         * unsigned. For example, 0x64 0x64 gives 100.
         */
        fun decodeRepeatByteResponse(data: ByteArray, offset: Int = 0): Int? {
            val first = data[offset]
            if (first != data[offset + 1]) return null
            return first.toInt() and 0xFF
        }

        fun decodeSpeedResponse(data: ByteArray, offset: Int = 0): Int? {
            val high = data[offset]
            val low = data[offset + 1]
            // The check byte must equal high + low + opcode, truncated to a byte. For example,
            // 0x00 and 0x50 need 0x70 and decode to 80 rpm.
            if (data[offset + 2] != (high + low + OPCODE_READ_SPEED).toByte()) return null
            return ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)
        }

        /**
         * Big-endian value with its additive checksum in the third byte; null on a mismatch.
         */
        fun decodeChecksummedU16(data: ByteArray, offset: Int = 0): Int? {
            if (data[offset + 2] != additiveChecksum(data, offset, 2)) return null
            return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
        }

        /**
         * Values above 100 are reported as 100.
         */
        fun decodeBatteryPercent(data: ByteArray, offset: Int = 0): Int? =
            decodeRepeatByteResponse(data, offset)?.coerceAtMost(100)

        fun decodeMoving(data: ByteArray, offset: Int = 0): Boolean? =
            decodeRepeatByteResponse(data, offset)?.let { it == WHEEL_MOVING }

        /**
         * The raw value is in half-amps, so 15 gives 7.5 A.
         */
        fun currentRawToAmps(raw: Int): Double = raw / 2.0

        fun isFaultStatus(code: Int): Boolean =
            code != STATUS_NORMAL && code != STATUS_BRAKING
    }

    @Volatile
    private var pendingAssistLevel: Int? = null
    @Volatile
    private var collectedBafangSettings: BafangSettings? = null
    /**
     * Counts failed reads of any kind (write error, timeout, overlong or undecodable reply) and is
     * reset by each good read.
     */
    private var consecutiveTimeouts = 0
    /**
     * Set by a failed read so that the next performRead first drains bytes the failed exchange may
     * have left on the line.
     */
    private var discardPending = false
    /**
     * Set by the first good reply and never cleared in this class. Control writes and snapshots
     * wait for it.
     */
    private var hadContact = false
    @Volatile
    private var pasDirty = false
    @Volatile
    private var lightsDirty = false

    /**
     * Null means nothing has been written yet, so the first eligible tick sends the ride mode.
     */
    private var appliedRideMode: RideMode? = null
    private var appliedSpeedLimitRpm: Int? = null
    private var rotationIndex = 0
    /**
     * readBuffer receives raw read slices and drained bytes. responseBuffer assembles one poll
     * reply from offset 0, where parseResponse expects it.
     */
    private val readBuffer = ByteArray(64)
    private val responseBuffer = ByteArray(8)

    @Volatile
    private var runPollLoop = false
    private var pollJob: Job? = null
    @Volatile
    private var abortConfigSession = false

    internal val bafangSettings: BafangSettings
        get() = collectedBafangSettings ?: BafangSettings()

    private val maxAssistLevel: Int
        get() = bafangSettings.assistLevels.maxLevel

    init {
        scope.launch {
            preferences.bafangSettings.collect { settings ->
                collectedBafangSettings = settings
                // The pending level is applied first, and the result is then capped. For example,
                // switching from nine to five levels with level 7 set drops it to 5.
                pendingAssistLevel?.let { pending ->
                    if (pending <= settings.assistLevels.maxLevel) {
                        assistLevel = pending
                    }
                }
                if (assistLevelBacking > settings.assistLevels.maxLevel) {
                    assistLevel = settings.assistLevels.maxLevel
                }
            }
        }
    }

    /**
     * Negative values are ignored. A value above the maximum only becomes pending: with max 5,
     * setting 8 leaves the level unchanged until settings allow 8. A valid value clears the
     * pending level and marks PAS dirty only when it changes.
     */
    override var assistLevel: Int
        get() = assistLevelBacking
        set(value) {
            if (value < 0) return
            if (value > maxAssistLevel) {
                pendingAssistLevel = value
                return
            }
            if (value != assistLevelBacking) {
                assistLevelBacking = value
                pasDirty = true
            }
            pendingAssistLevel = null
        }

    override var walkMode = false
        set(value) {
            if (value != field) {
                field = value
                pasDirty = true
            }
        }

    override var lights = false
        set(value) {
            if (value != field) {
                field = value
                lightsDirty = true
            }
        }

    /**
     * rpm times circumference in cm times 60 min/h, over 100000 cm/km. For example, 200 rpm on a
     * 220 cm wheel gives 200*220*6/10000 = 26.4 km/h.
     */
    internal fun speedRpmToKmh(rpm: Int): Double =
        rpm * wheelCircumferenceCm * 6.0 / 10_000.0

    /**
     * Inverse of speedRpmToKmh, rounded. For example, 25 km/h on 220 cm gives 250000/1320 ≈ 189
     * rpm.
     */
    internal fun kmhToWheelRpm(kmh: Int): Int =
        (kmh * 10_000.0 / (wheelCircumferenceCm * 6.0)).roundToInt()

    /**
     * Five fixed opcodes plus voltage and range as the settings allow, so five to seven steps.
     * pollOnce rebuilds the list every tick, so settings changes apply at once.
     */
    internal fun readRotation(): List<Byte> {
        val settings = bafangSettings
        return buildList {
            add(OPCODE_READ_STATUS)
            add(OPCODE_READ_BATTERY)
            add(OPCODE_READ_CURRENT)
            add(OPCODE_READ_SPEED)
            add(OPCODE_READ_MOVING)
            if (settings.firmwareVariant == FirmwareVariant.BBS_FW) add(OPCODE_READ_VOLTAGE)
            if (settings.rangeFieldContent != RangeFieldContent.NONE) add(OPCODE_READ_RANGE)
        }
    }

    /**
     * Latest decoded values; a failed read leaves the previous value in place.
     */
    private var snapshotFaultCode: Int? = null
    private var snapshotBattery = 0
    private var snapshotAmps = 0.0
    private var snapshotSpeedKmh = 0.0
    private var snapshotMoving = false

    internal var batteryVoltageVolts: Double? = null
        private set

    internal var rangeFieldRaw: Int? = null
        private set

    internal val controllerActive: Boolean
        get() = consecutiveTimeouts < INACTIVE_AFTER_TIMEOUTS

    /**
     * Each pass of the loop runs one pollOnce and then waits for the delay it returns.
     */
    override fun startMonitoring() {
        if (runPollLoop) return
        runPollLoop = true
        // A loop left from before stopMonitoring would see the flag set again and poll beside the
        // new one, so it is cancelled.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive && runPollLoop) {
                val delayMs = pollOnce()
                delay(delayMs.milliseconds)
            }
        }
    }

    /**
     * Only clears the flag, so the loop exits after its current tick and delay; runConfigSession
     * joins it to wait for that.
     */
    override fun stopMonitoring() {
        runPollLoop = false
    }

    /**
     * Returns the delay before the next tick: 500 ms when the link is down or the controller is
     * inactive, 80 ms after a good tick and 130 ms after a failed read.
     */
    internal suspend fun pollOnce(): Long {
        if (!link.isConnected) return INACTIVE_PROBE_INTERVAL_MS
        // While inactive only status is read; a success resets consecutiveTimeouts and restarts
        // the rotation from its first opcode.
        if (!controllerActive) {
            val ok = performRead(OPCODE_READ_STATUS)
            if (ok) rotationIndex = 0
            return if (ok) POLL_INTERVAL_MS else INACTIVE_PROBE_INTERVAL_MS
        }

        // A pending control write uses the whole tick, and no read is made during it.
        if (hadContact && sendPendingControlWrite()) return POLL_INTERVAL_MS

        val rotation = readRotation()
        if (rotationIndex >= rotation.size) rotationIndex = 0

        val ok = performRead(rotation[rotationIndex])
        // The snapshot goes out once the last opcode has been tried, even if that read failed, as
        // long as the controller is still active.
        rotationIndex++
        if (rotationIndex >= rotation.size) {
            rotationIndex = 0
            if (controllerActive && hadContact) emitSnapshot()
        }
        return if (ok) POLL_INTERVAL_MS else POLL_INTERVAL_MS + GARBLE_BACKOFF_MS
    }

    /**
     * Sends at most one write per call, in order of priority: PAS, lights, ride mode, speed limit.
     * A dirty flag is cleared before its write, so a setter that runs during the write sets it
     * again, and the flag is restored if the write fails. Ride mode and speed limit are compared
     * with the last applied values and retried on later ticks until a write succeeds. A maxSpeed
     * of 0 or less sends no limit.
     */
    private fun sendPendingControlWrite(): Boolean {
        if (pasDirty) {
            pasDirty = false
            if (!writeToLink(writePasRequest(assistLevel, walkMode, bafangSettings.assistLevels)))
                pasDirty = true
            return true
        }
        if (lightsDirty) {
            lightsDirty = false
            if (!writeToLink(writeLightsRequest(lights)))
                lightsDirty = true
            return true
        }

        val settings = bafangSettings
        val targetMode = if (isRestricted) RideMode.ECO else RideMode.SPORT
        if (targetMode != appliedRideMode) {
            if (writeToLink(writeRideModeRequest(targetMode))) appliedRideMode = targetMode
            return true
        }

        val targetSpeedRpm = if (maxSpeed > 0) kmhToWheelRpm(maxSpeed) else null
        if (targetSpeedRpm != null && targetSpeedRpm != appliedSpeedLimitRpm) {
            if (writeToLink(writeSpeedLimitRequest(targetSpeedRpm))) appliedSpeedLimitRpm = targetSpeedRpm
            return true
        }
        return false
    }

    /**
     * Assembles exactly responseLength bytes before the deadline. The first good reply marks PAS
     * dirty so that the controller receives the current level.
     */
    private suspend fun performRead(opcode: Byte): Boolean {
        // Clear leftovers of a failed exchange before the next request
        if (discardPending) {
            drainStaleBytes()
            discardPending = false
        }
        if (!writeToLink(readRequest(opcode))) return onReadFailure()
        val expected = responseLength(opcode)
        val deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS
        var received = 0
        while (received < expected) {
            val n = readSlice(readBuffer, deadline)
            if (n < 0) return onReadFailure()
            if (n == 0) continue
            // A slice that runs past the expected length means the reply is garbled, and the whole
            // exchange fails.
            if (received + n > expected) return onReadFailure()
            readBuffer.copyInto(responseBuffer, received, 0, n)
            received += n
        }
        if (!parseResponse(opcode, responseBuffer)) return onReadFailure()

        consecutiveTimeouts = 0
        if (!hadContact) {
            hadContact = true
            pasDirty = true
        }
        return true
    }

    /**
     * Returns false so callers can return its result directly.
     */
    private fun onReadFailure(): Boolean {
        consecutiveTimeouts++
        discardPending = true
        return false
    }

    private fun drainStaleBytes() {
        try {
            // Reads with a 5 ms timeout until nothing arrives. Errors are dropped here because the
            // next write or read reports its own.
            while (link.isConnected && link.read(readBuffer, 5) > 0) Unit
        } catch (_: IOException) {
        }
    }

    /**
     * A status reply is always accepted and records or clears the fault code. Every other reply
     * must pass its decoder, or the read counts as failed.
     */
    private fun parseResponse(opcode: Byte, data: ByteArray): Boolean = when (opcode) {
        OPCODE_READ_STATUS -> {
            val code = data[0].toInt() and 0xFF
            if (isFaultStatus(code)) {
                Log.w(TAG, "Controller reports fault status 0x%02x".format(code))
                snapshotFaultCode = code
            } else snapshotFaultCode = null
            true
        }
        OPCODE_READ_BATTERY -> decodeBatteryPercent(data)?.also { snapshotBattery = it } != null
        OPCODE_READ_CURRENT -> decodeRepeatByteResponse(data)?.also { snapshotAmps = currentRawToAmps(it) } != null
        OPCODE_READ_SPEED -> decodeSpeedResponse(data)?.also { snapshotSpeedKmh = speedRpmToKmh(it) } != null
        OPCODE_READ_MOVING -> decodeMoving(data)?.also { snapshotMoving = it } != null
        // The value is in tenths of a volt, so 520 gives 52.0 V.
        OPCODE_READ_VOLTAGE -> decodeChecksummedU16(data)?.also { batteryVoltageVolts = it / 10.0 } != null
        OPCODE_READ_RANGE -> decodeChecksummedU16(data)?.also { rangeFieldRaw = it } != null
        else -> false
    }

    private suspend fun emitSnapshot() {
        // 0 is sent when no voltage has been read yet, for example when the rotation skips it.
        val millivolts = batteryVoltageVolts?.times(1000)?.roundToInt() ?: 0
        emitMotorData(
            MotorUpdateData(
                speed = snapshotSpeedKmh,
                torque = 0,
                amps = snapshotAmps,
                assistLevel = assistLevel,
                isControllerAwake = true, isMotorActive = snapshotMoving,
                isWalkModeActive = walkMode, isEcoMode = isRestricted,
                battery = snapshotBattery, batteryVoltageMilliVolts = millivolts,
                extended = bafangExtended(),
                faultCode = snapshotFaultCode,
                timeStamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * Null until a voltage or range value has been read; otherwise it carries voltage in
     * millivolts (52.0 V gives 52000) and the raw range field.
     */
    private fun bafangExtended(): BafangExtendedData? {
        val mv = batteryVoltageVolts?.times(1000)?.roundToInt()
        val raw = rangeFieldRaw
        if (mv == null && raw == null) return null
        return BafangExtendedData(mv, null, null, null, raw)
    }

    /**
     * Returns false when the link is down or the write throws, and logs a write timeout separately
     * from other I/O errors.
     */
    private fun writeToLink(data: ByteArray): Boolean {
        if (!link.isConnected) return false
        try {
            link.write(data, WRITE_TIMEOUT_MS)
            return true
        } catch (e: SerialTimeoutException) {
            Log.e(TAG, "Failed to send request in time")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to send request: ${e.message}")
        }
        return false
    }

    /**
     * Stops polling and joins the loop so that no poll bytes interleave with config bytes, then
     * runs the block on ioDispatcher. Polling restarts only if it was running before and
     * disconnect has not set the abort flag.
     */
    suspend fun <T> runConfigSession(block: suspend () -> T): T {
        abortConfigSession = false
        val wasPolling = runPollLoop
        stopMonitoring()
        pollJob?.join()
        try {
            return withContext(ioDispatcher) { block() }
        } finally {
            if (wasPolling && !abortConfigSession) startMonitoring()
        }
    }

    /**
     * Checks the firmware version first and then reads the config block. A block whose version or
     * length does not match is reported as UnsupportedVersion with the firmware's config version.
     */
    override suspend fun readMotorConfig(): MotorConfigReadResult = runConfigSession {
        val info = readFirmwareInfo() ?: return@runConfigSession MotorConfigReadResult.Error("No response from controller")
        if (!info.isConfigVersionSupported)
            return@runConfigSession MotorConfigReadResult.UnsupportedVersion(info.configVersion)
        val config = readConfigBlock() ?: return@runConfigSession MotorConfigReadResult.Error("Invalid config response")
        if (config.configVersion != BafangConfigProtocol.SUPPORTED_CONFIG_VERSION || config.configBytes.size != BafangConfigProtocol.CONFIG_LENGTH)
            return@runConfigSession MotorConfigReadResult.UnsupportedVersion(info.configVersion)

        MotorConfigReadResult.Success(info.versionString, BafangConfigProtocol.toMotorConfig(config.configBytes))
    }

    override suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult = runConfigSession {
        val info = readFirmwareInfo() ?: return@runConfigSession MotorConfigWriteResult.Error("No response from controller")
        if (!info.isConfigVersionSupported)
            return@runConfigSession MotorConfigWriteResult.UnsupportedVersion(info.configVersion)
        val current = readConfigBlock() ?: return@runConfigSession MotorConfigWriteResult.Error("Invalid config response")
        if (current.configVersion != BafangConfigProtocol.SUPPORTED_CONFIG_VERSION || current.configBytes.size != BafangConfigProtocol.CONFIG_LENGTH)
            return@runConfigSession MotorConfigWriteResult.UnsupportedVersion(info.configVersion)

        // The change is merged into the block just read, so fields it leaves alone keep the
        // controller's current values. A change in byte 1 (max current) is reported as ampsChanged.
        val merged = BafangConfigProtocol.applyToConfigBytes(current.configBytes, config)
        val ampsChanged = merged[BafangConfigProtocol.OFFSET_MAX_CURRENT_AMPS] != current.configBytes[BafangConfigProtocol.OFFSET_MAX_CURRENT_AMPS]
        // The write acknowledgement is a fixed four bytes.
        val ack = exchange(BafangConfigProtocol.buildWriteConfigRequest(merged), 4)
            ?: return@runConfigSession MotorConfigWriteResult.Error("No write acknowledgement")
        when (BafangConfigProtocol.parseWriteResult(ack)) {
            true -> MotorConfigWriteResult.Success(ampsChanged = ampsChanged)
            false -> MotorConfigWriteResult.Rejected
            null -> MotorConfigWriteResult.Error("Malformed write acknowledgement")
        }
    }

    private suspend fun readFirmwareInfo(): BafangFirmwareInfo? {
        val response = exchange(BafangConfigProtocol.buildReadVersionRequest(), 8)
            ?: return null
        return BafangConfigProtocol.parseVersionResponse(response)
    }

    /**
     * The reply has variable length: a four-byte header whose byte 3 gives the payload length,
     * plus one more byte. For example, 0x10 means 17 more bytes. Both reads share one 3 s
     * deadline.
     */
    private suspend fun readConfigBlock(): BafangConfigProtocol.ParsedConfig? {
        if (!writeToLink(BafangConfigProtocol.buildReadConfigRequest())) return null
        val deadline = System.currentTimeMillis() + CONFIG_EXCHANGE_TIMEOUT_MS
        val header = readExactly(4, deadline) ?: return null
        val rest = readExactly((header[3].toInt() and 0xFF) + 1, deadline) ?: return null
        return BafangConfigProtocol.parseConfigResponse(header + rest)
    }

    private suspend fun exchange(request: ByteArray, expectedLength: Int): ByteArray? {
        if (!writeToLink(request)) return null
        return readExactly(expectedLength, System.currentTimeMillis() + CONFIG_EXCHANGE_TIMEOUT_MS)
    }

    /**
     * Each chunk is sized to the bytes still missing, so unlike performRead it cannot overshoot.
     * Abort is checked before every slice.
     */
    private suspend fun readExactly(count: Int, deadline: Long): ByteArray? {
        val collected = ByteArray(count)
        var received = 0
        while (received < count) {
            if (abortConfigSession) return null
            val chunk = ByteArray(count - received)
            val n = readSlice(chunk, deadline)
            if (n < 0) return null
            if (n == 0) continue
            chunk.copyInto(collected, received, 0, n)
            received += n
        }
        return collected
    }

    /**
     * Returns -1 once the deadline has passed or on an I/O error. Each wait is capped at 50 ms,
     * and an empty read sleeps 10 ms so that callers do not spin.
     */
    private suspend fun readSlice(buffer: ByteArray, deadline: Long): Int {
        val remainingMs = deadline - System.currentTimeMillis()
        if (remainingMs <= 0) return -1
        val n = try {
            link.read(buffer, remainingMs.coerceAtMost(READ_SLICE_TIMEOUT_MS.toLong()).toInt())
        } catch (e: IOException) {
            Log.w(TAG, "Bafang read failed: ${e.message}")
            return -1
        }
        if (n == 0) delay(10.milliseconds)
        return n
    }

    /**
     * Resetting walk mode, lights and level through their setters also clears any pending level.
     * The zero-assist PAS write (code 0) is then sent four times while the caller blocks for at
     * least 150 ms, before the base disconnect runs.
     */
    override fun disconnect() {
        stopMonitoring()
        abortConfigSession = true

        walkMode = false
        lights = false
        assistLevel = 0

        runBlocking(ioDispatcher) {
            repeat(SHUTOFF_WRITE_COUNT) {
                writeToLink(writePasRequest(0, false, bafangSettings.assistLevels))
                if (it < SHUTOFF_WRITE_COUNT - 1) delay(SHUTOFF_WRITE_GAP_MS.milliseconds)
            }
        }
        super.disconnect()
    }
}

package com.sybevo.bafflingvision.tongsheng.osf

import android.util.Log
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.sybevo.bafflingvision.motor.MotorCommunicatorBaseWithSetup
import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.transport.SerialLink
import java.io.IOException
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * UART protocol
 *
 * Sends following messages to the controller
 * - Status message
 * - Live data
 * - Configuration, once the motor is responding
 *
 */
class TongshengOSFMotorUART(
    link: SerialLink,
    preferences: PreferencesRepositoryInterface,
    parentScope: CoroutineScope) :
    MotorCommunicatorBaseWithSetup(link, preferences, parentScope) {

    companion object {
        private const val TAG = "TongshengOSFMotorUART"
        private const val SEND_MESSAGE_INTERVAL_MS = 50L
        private const val RECEIVE_MESSAGE_INTERVAL_MS = 50L


        // Motor data bytes
        private const val DISPLAY_HEADER: Byte = 0x59
        private const val CONTROLLER_HEADER: Byte = 0x43
        private const val MESSAGE_TYPE_ALIVE: Byte = 0x00
        private const val MESSAGE_TYPE_STATUS: Byte = 0x01
        private const val MESSAGE_TYPE_PERIODIC: Byte = 0x02
        private const val MESSAGE_TYPE_CONFIGURATIONS: Byte = 0x03
        private const val MESSAGE_TYPE_FIRMWARE_VERSION: Byte = 0x04
        private const val STATUS_MESSAGE_LENGTH = 3
        private const val FIRMWARE_MESSAGE_LENGTH = 3
        private const val PERIODIC_MESSAGE_LENGTH = 13
        private const val PERIODIC_REPLY_MIN_LENGTH = 20 // Highest byte read is at index 19
        private const val CONFIG_MESSAGE_LENGTH = 88

        /**
         * Two fewer than CONFIG_MESSAGE_LENGTH, which leaves room for the CRC.
         */
        private const val CONFIG_FRAME_LENGTH = 86 // Configuration message includes 86 data bytes

        // Controller status byte values
        private const val MOTOR_STATUS_INIT_START: Byte = 0
        private const val MOTOR_STATUS_GOT_CONFIG: Byte = 1
        private const val MOTOR_STATUS_INIT_OK: Byte = 2

        /**
         * Built once and shared by every send, so it must not be modified.
         */
        internal val firmwareMessage = getFirmwareMessageBytes()
        private fun getFirmwareMessageBytes(): ByteArray {
            // Three message bytes plus two CRC bytes.
            val message = ByteArray(5)
            message[0] = DISPLAY_HEADER
            message[1] = FIRMWARE_MESSAGE_LENGTH.toByte()
            message[2] = MESSAGE_TYPE_FIRMWARE_VERSION
            setDataChecksum(message, FIRMWARE_MESSAGE_LENGTH)
            return message
        }

        internal val statusMessage = getStatusMessageBytes()
        private fun getStatusMessageBytes(): ByteArray {
            val message = ByteArray(5)
            message[0] = DISPLAY_HEADER
            message[1] = STATUS_MESSAGE_LENGTH.toByte()
            message[2] = MESSAGE_TYPE_STATUS
            setDataChecksum(message, STATUS_MESSAGE_LENGTH)
            return message
        }

        internal val aliveMotorMessage = getAliveMessageBytes()
        private fun getAliveMessageBytes(): ByteArray {
            val message = ByteArray(5)
            message[0] = DISPLAY_HEADER
            // Same size as the status message; only the type byte differs.
            message[1] = STATUS_MESSAGE_LENGTH.toByte()
            message[2] = MESSAGE_TYPE_ALIVE
            setDataChecksum(message, STATUS_MESSAGE_LENGTH)
            return message
        }

        // Calculate the CRC and return whether it's the same as the one stored after the message
        internal fun checkDataChecksum(
            motorData: ByteArray,
            offset: Int,
            length: Int
        ): Boolean {
            // Requires the length checked bytes plus the two CRC bytes after them. A buffer that
            // is too short is reported as invalid rather than throwing.
            if (motorData.size < offset + length + 2) {
                return false
            }

            // CRC-16 with start value 0xFFFF and reflected polynomial 0xA001, the Modbus variant.
            // It must stay identical to setDataChecksum, or every received frame fails the check.
            var crc = 0xFFFF
            for (i in offset..<offset + length) {
                var byteData = motorData[i].toInt() and 0xFF
                crc = crc xor byteData
                repeat(8) {
                    crc = if ((crc and 0x1) != 0) {
                        (crc shr 1) xor 0xA001
                    } else {
                        crc shr 1
                    }
                }
            }

            // Compare, least significant byte first
            return motorData[offset + length] == (crc and 0xFF).toByte() &&
                    motorData[offset + length + 1] == ((crc shr 8) and 0xFF).toByte()
        }

        // Calculate the CRC and add it to the data message
        fun setDataChecksum(
            motorData: ByteArray,
            length: Int
        ) {
            var crc = 0xFFFF
            for (i in 0..<length) {
                var byteData = motorData[i].toInt() and 0xFF
                crc = crc xor byteData
                repeat(8) {
                    crc = if ((crc and 0x1) != 0) {
                        (crc shr 1) xor 0xA001
                    } else {
                        crc shr 1
                    }
                }
            }
            // The CRC is stored low byte first, at the two indices just past the data. The array
            // must hold at least length + 2 bytes.
            motorData[length] = (crc and 0xFF).toByte()
            motorData[length + 1] = ((crc shr 8) and 0xFF).toByte()
        }

        /** The serial communication speed of the motor controller */
        const val BAUD = 19_200

    }

    @Volatile
    override var lights = false

    @Volatile
    override var walkMode = false

    override var assistLevel: Int
        get() = assistLevelBacking
        set(value) {
            // Values outside 0..5 are ignored and the previous level is kept.
            if (value in 0..5) {
                assistLevelBacking = value
            }
        }

    /**
     * Set from the receive loop: true after a read that returned bytes, false after one that
     * returned none.
     */
    internal var controllerActive = false

    /** Tracks the communications position with the motor */
    internal enum class MotorStates {
        AwaitAlive,
        AliveObtained,
        VersionRequested,
        VersionObtained,
        ConfigurationRequested,
        StartingUp,
        MotorInitOk
    }
    /**
     * Handshake order: AwaitAlive, then AliveObtained (alive received), VersionRequested (version
     * request sent), VersionObtained (version received), ConfigurationRequested (configuration
     * sent), StartingUp (status init 1) and MotorInitOk (status init 2). An alive message in
     * MotorInitOk returns the state to AliveObtained.
     */
    internal var motorCommsState: MotorStates = MotorStates.AwaitAlive

    /** Keeps track of the motor's internal state during the manufacturer's initialisation process */
    private var motorInitState: Byte = 0

    // Motor settings
    var osfSettings: TsdOsfSettings = TsdOsfSettings() // Start from defaults

    init {
        // Keep the motor settings in sync with the user preferences and the stored OSF settings
        scope.launch {
            // Recomputed whenever either flow emits. osfSettings is replaced as a whole, never
            // edited in place.
            combine(preferences.userPreferences, preferences.osfSettings) { userPreferences, settings ->
                val isTsdz8 = userPreferences.motorType == MotorType.TSD_TSDZ8_OSF
                val defaultBatteryCurrentMax = settings.batteryVoltage.maxAmpsTsd
                val defaultDecelerationAdjust: Byte = 35
                // The default depends on the motor type and the battery voltage. For example, a
                // TSDZ8 on 48 V gets 35, and any other motor on 48 V gets 5.
                val defaultAccelerationAdjust = (if (isTsdz8) {
                    when (settings.batteryVoltage) {
                        BatteryVoltage.BATTERY_VOLTAGE_36 -> 45
                        BatteryVoltage.BATTERY_VOLTAGE_48 -> 35
                        else -> 30
                    }
                } else {
                    when (settings.batteryVoltage) {
                        BatteryVoltage.BATTERY_VOLTAGE_36 -> 35
                        BatteryVoltage.BATTERY_VOLTAGE_48 -> 5
                        else -> 0
                    }
                }).toByte()
                // The TSDZ8 always has torque sensor calibration enabled, whatever the stored flag
                // says.
                val torqueSensorCalibration = isTsdz8 || settings.featureFlags.torqueSensorCalibrationEnabled
                // Centimetres times 10, rounded to millimetres. For example, 219.54 cm gives 2195
                // mm.
                val wheelCircumferenceMM = (getCircumferenceCm(userPreferences.wheelSize) * 10.0).roundToInt()
                val featureFlags = settings.featureFlags.copy(
                    motorTypeByte = if (userPreferences.motorType == MotorType.TSD_TSDZ2_36V_OSF) 1 else 0,
                    torqueSensorCalibrationEnabled = torqueSensorCalibration
                )
                // Without advanced settings, the defaults for the motor and battery are used
                val batteryCurrentMax =
                    if (settings.advancedSettingsEnabled) settings.batteryCurrentMax else defaultBatteryCurrentMax
                val motorAccelerationAdjust =
                    if (settings.advancedSettingsEnabled) settings.motorAccelerationAdjust else defaultAccelerationAdjust
                val motorDecelerationAdjust =
                    if (settings.advancedSettingsEnabled) settings.motorDecelerationAdjust else defaultDecelerationAdjust
                // Without advanced settings, max power is 0, the startup mode is POWER and the
                // capacity is 400 Wh.
                settings.copy(
                    usingTorqueCalibration = torqueSensorCalibration,
                    wheelCircumferenceMM = wheelCircumferenceMM,
                    featureFlags = featureFlags,
                    motorMaxPowerWatts = if (settings.advancedSettingsEnabled) settings.motorMaxPowerWatts else 0,
                    motorAccelerationAdjust = motorAccelerationAdjust,
                    motorDecelerationAdjust = motorDecelerationAdjust,
                    startupMotorMode =
                        if (settings.advancedSettingsEnabled) settings.startupMotorMode else TSDMotorModes.POWER,
                    batteryCurrentMax = batteryCurrentMax,
                    batteryCapacityWh = if (settings.advancedSettingsEnabled) settings.batteryCapacityWh else 400
                )
            }.collect { settings ->
                osfSettings = settings
            }
        }
    }

    // Motor state
    private var firmwareVersion: MotorVersion? = null

    // Data buffer for incoming messages
    private val receiveBuffer = ByteArray(1024)
    /**
     * Holds the bytes of a partial frame between reads.
     */
    private var receiveBufferLength = 0
    private val readBuffer = ByteArray(512)

    @Volatile
    private var runCommunicationsLoop = false
    // Each start numbers its loops, so loops left from before stopMonitoring end instead of
    // running beside new ones.
    @Volatile
    private var loopGeneration = 0
    private val sendMessageInterval: Duration
        get() = SEND_MESSAGE_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS)
    private val receiveMessageInterval: Duration
        get() = RECEIVE_MESSAGE_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS)

    /** Controller firmware version */
    data class MotorVersion(
        val major: Int,
        val minor: Int,
        val patch: Int
    ) {
        // For example, 1.2-3.
        override fun toString(): String {
            return "$major.$minor-$patch"
        }
    }

    override fun startMonitoring() {
        // Repeated calls do not start a second pair of loops.
        if (runCommunicationsLoop) {
            return
        }
        runCommunicationsLoop = true
        val generation = ++loopGeneration

        // Launch the send communications loop
        scope.launch {
            while (isActive && runCommunicationsLoop && generation == loopGeneration) {
                sendData()
                delay(sendMessageInterval)
            }
        }

        // Launch the receive communications loop
        scope.launch {
            while (isActive && runCommunicationsLoop && generation == loopGeneration) {
                receiveData()
                delay(receiveMessageInterval)
            }
        }
    }

    override fun stopMonitoring() {
        // Each loop exits at its next check, up to one interval later, even if monitoring starts
        // again meanwhile.
        runCommunicationsLoop = false
    }

    override fun disconnect() {
        super.disconnect()

    }

    /** Send data to the motor. Note that it checks for liveness on the other end */
    fun sendData() {
        if (controllerActive) {
            // Each tick sends at most one message, chosen by the handshake state. The version
            // request and the configuration each advance the state, so they are sent once per
            // handshake.
            when (motorCommsState) {
                MotorStates.AliveObtained -> {
                    Log.d(TAG, "Sending firmware version request")
                    sendData(firmwareMessage)
                    motorCommsState = MotorStates.VersionRequested
                }

                MotorStates.VersionObtained -> {
                    Log.d(TAG, "Sending configuration")
                    sendConfigurationData(osfSettings)
                }
                // The status is polled every tick until the controller reports init OK.
                MotorStates.ConfigurationRequested, MotorStates.StartingUp -> {
                    sendData(statusMessage)
                }
                MotorStates.MotorInitOk -> {
                    sendPeriodicData(osfSettings)
                }
                else -> {
                    // Other cases are still under way
                }
            }
        }
    }

    /** Reads incoming data from the motor and handles it appropriately */
    private suspend fun receiveData() {
        if (!link.isConnected) {
            return
        }

        try {
            val read = link.read(readBuffer, 50)
            // A read that returns no bytes within 50 ms marks the controller inactive.
            // sendData(ByteArray) then sends nothing until bytes arrive again, so the motor must
            // speak first.
            if (read == 0) {
                controllerActive = false
                return
            }
            controllerActive = true
            // When the new bytes would not fit, the partial data already buffered is dropped.
            // Because readBuffer (512) is smaller than receiveBuffer (1024), a single read always
            // fits after the reset.
            if (receiveBufferLength + read > receiveBuffer.size) {
                receiveBufferLength = 0
            }
            readBuffer.copyInto(receiveBuffer, receiveBufferLength, 0, read)
            receiveBufferLength += read
            // The return value is the length of the unparsed tail, which now starts at index 0.
            receiveBufferLength = processBufferedData(receiveBuffer, receiveBufferLength)
        } catch (e: IOException) {
            Log.w(TAG, "Failed to receive data: ${e.message}")
        }
    }

    /**
     * Parses buffered incoming motor data
     *
     * @param data The data byte array
     * @param length Length of the valid data in the buffer
     * @return Remaining unparsed data length (0 if all data was processed)
     */
    suspend fun processBufferedData(data: ByteArray, length: Int): Int {
        var offset = 0

        while (offset < length) {
            // Look for start of message (CONTROLLER_HEADER)
            var headerIndex = -1
            for (i in offset until length) {
                if (data[i] == CONTROLLER_HEADER) {
                    headerIndex = i
                    break
                }
            }

            if (headerIndex == -1) {
                // Everything from the offset onward holds no header, so it cannot begin a frame
                // and is discarded.
                return 0 // No header found, the buffered data is dropped
            }
            offset = headerIndex

            // Check if enough bytes for header and length
            if (headerIndex + 1 >= length) {
                break // Need more data
            }

            val messageLength = data[headerIndex + 1].toInt() and 0xFF
            // The length byte counts the header, length and type bytes plus the payload, because
            // the CRC covers exactly that many bytes from the header. For example, a periodic
            // frame of length 13 occupies 15 bytes.
            val totalMessageSize = messageLength + 2 // Message plus the two checksum bytes

            // Check if the complete message is available
            if (headerIndex + totalMessageSize > length) {
                break // Wait for more data
            }

            var messageValid = checkDataChecksum(data, headerIndex, messageLength)

            if (messageValid) {
                val messageType = data[headerIndex + 2]
                when (messageType) {
                    MESSAGE_TYPE_ALIVE ->
                        parseAliveMessage(data, headerIndex, totalMessageSize)
                    MESSAGE_TYPE_STATUS ->
                        parseStatusMessage(data, headerIndex, totalMessageSize)
                    MESSAGE_TYPE_FIRMWARE_VERSION ->
                        parseFirmwareMessage(data, headerIndex, totalMessageSize)
                    MESSAGE_TYPE_PERIODIC ->
                        parsePeriodicMessage(data, headerIndex, totalMessageSize)
                    else -> {
                        Log.e(TAG, "Unknown message type ($messageType)")
                    }
                }
                offset = headerIndex + totalMessageSize
            } else {
                Log.e(TAG, "Invalid checksum at offset $headerIndex")
                // Only one byte is skipped, so a real header lying inside the rejected bytes can
                // still be found on the next pass.
                offset = headerIndex + 1
            }
        }

        // Move remaining data to beginning of buffer
        val remaining = length - offset
        // Unparsed bytes are moved to the start of the buffer for the next read. For example, with
        // length 30 and offset 22, bytes 22..29 move to 0..7 and 8 is returned.
        if (remaining > 0) {
            System.arraycopy(data, offset, data, 0, remaining)
        }
        return remaining
    }

    /** Handles the communications startup handshake */
    private fun parseAliveMessage(data: ByteArray, offset: Int, length: Int) {
        Log.d(TAG, "Alive message received")

        when (motorCommsState) {
            MotorStates.AwaitAlive -> {
                motorCommsState = MotorStates.AliveObtained
            }
            MotorStates.MotorInitOk -> {
                // ALIVE while already running means the motor was reset, so the handshake is restarted
                Log.i(TAG, "Motor reset detected (ALIVE while running); restarting handshake")
                // The init state is cleared and the handshake restarts from the version request,
                // so the configuration is sent again.
                motorInitState = 0
                motorCommsState = MotorStates.AliveObtained
            }
            else -> {
            }
        }
    }

    /** Update info about the motor status and manage progression towards updating settings */
    private fun parseStatusMessage(data: ByteArray, offset: Int, length: Int) {
        // The init state is the first byte after the type byte.
        val motorInit = data[offset + 3].also {
            motorInitState = it
        }
        Log.d(TAG, "Status message: init=$motorInit commsState=$motorCommsState")

        when (motorCommsState) {
            MotorStates.ConfigurationRequested, MotorStates.StartingUp -> {
                // Any other init value, such as MOTOR_STATUS_INIT_START, leaves the state
                // unchanged, so polling continues.
                if (motorInitState == MOTOR_STATUS_GOT_CONFIG) {
                    motorCommsState = MotorStates.StartingUp
                } else if (motorInitState == MOTOR_STATUS_INIT_OK) {
                    motorCommsState = MotorStates.MotorInitOk
                }
            }
            else -> {} // Neutral state
        }
    }

    /** Parse controller firmware version */
    private fun parseFirmwareMessage(data: ByteArray, offset: Int, length: Int) {
        firmwareVersion = MotorVersion(data[offset + 3].toInt(), data[offset + 4].toInt(), data[offset + 5].toInt())
        Log.d(TAG, "Firmware version: $firmwareVersion")

        // Now that we know the version (and controller is alive), ask it to configure itself
        if (motorCommsState == MotorStates.VersionRequested) {
            motorCommsState = MotorStates.VersionObtained
        }
    }

    /** Parses a periodic reply frame from the motor (at least 20 bytes) */
    private suspend fun parsePeriodicMessage(data: ByteArray, offset: Int, length: Int) {
        // Only require the bytes that are actually read
        if (length < PERIODIC_REPLY_MIN_LENGTH) {
            Log.w(TAG, "Short periodic frame ($length bytes, need $PERIODIC_REPLY_MIN_LENGTH); ignoring")
            return
        }
        val msgType = data[offset + 3]
        val systemState = data[offset + 4]
        val pasRaw = data[offset + 5].toInt() and 0xFF
        val voltageLow = data[offset + 6].toInt() and 0xFF
        val batteryA = data[offset + 7]
        val batteryB = data[offset + 11]
        // Battery current in tenths of an ampere: the top two bits of byte 7 with byte 11 make a
        // 10-bit value. For example, 0xC0 and 0x10 give 0x300 or 0x10 = 784, which is 78.4 A.
        val batteryCurrentX10 = ((batteryA.toInt() and 0xC0) shl 2) or (batteryB.toInt() and 0xFF)
        // Wheel speed in tenths of km/h, low byte first, then the pedal torque in Nm.
        val speedX10 = (data[offset + 8].toInt() and 0xFF) or ((data[offset + 9].toInt() and 0xFF) shl 8)
        val torqueNm = data[offset + 10].toInt() and 0xFF
        val motorTempC = data[offset + 15].toInt() and 0xFF
        val throttleByte = data[offset + 19].toInt() and 0xFF

        // 11-bit value from byte 6 and the low three bits of byte 7, in tenths of a volt. For
        // example, byte 6 = 0x0C and byte 7 = 0x02 give 0x20C = 524, which is 52.4.
        val batteryVoltageX10 = (voltageLow or ((batteryA.toInt() and 0xFF) shl 8)) and 0x7FF
        val batteryVolts = batteryVoltageX10 / 10.0
        // For example, a raw value of 60 gives 12.0.
        val pas = pasRaw / 5.0

        emitMotorData(
            MotorUpdateData(
                speed = speedX10 / 10.0,
                torque = torqueNm,
                amps = batteryCurrentX10 / 10.0,
                assistLevel = assistLevel,
                isControllerAwake = true,
                isMotorActive = batteryCurrentX10 > 0,
                isWalkModeActive = walkMode,
                isEcoMode = isRestricted,
                batteryVoltageMilliVolts = (batteryVolts * 1000).roundToInt(),
                timeStamp = System.currentTimeMillis()
            )
        )
    }

    fun sendData(data: ByteArray) {
        // Writes are dropped silently while the controller is inactive or the link is down. Write
        // errors are logged and not rethrown, so the send loop keeps running.
        if (!controllerActive || !link.isConnected) {
            return
        }

        try {
            link.write(data, 50)
        } catch (e: SerialTimeoutException) {
            Log.e(TAG, "Failed to send data in time")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to send data: ${e.message}")
        }
    }

    /** Send configuration data to the motor */
    fun sendConfigurationData(settings: TsdOsfSettings) {
        // 86 checksummed bytes plus two CRC bytes. Bytes not set below stay 0.
        val data = ByteArray(CONFIG_MESSAGE_LENGTH)

        data[0] = DISPLAY_HEADER
        data[1] = CONFIG_FRAME_LENGTH.toByte()
        data[2] = MESSAGE_TYPE_CONFIGURATIONS
        // 16-bit values are written low byte first.
        data[3] = (settings.lowVoltageCutOff and 0xFF).toByte()
        data[4] = ((settings.lowVoltageCutOff shr 8) and 0xFF).toByte()
        data[5] = (settings.wheelCircumferenceMM and 0xFF).toByte()
        data[6] = ((settings.wheelCircumferenceMM shr 8) and 0xFF).toByte()
        data[7] = settings.batteryCurrentMax
        data[8] = settings.featureFlagsByte
        data[9] = 0 // Reserved
        data[10] = settings.startupBoostTorqueFactor
        data[11] = settings.startupBoostCadenceStep
        data[12] = settings.temperatureMinimum
        data[13] = settings.temperatureMaximum
        data[14] = settings.motorAccelerationAdjust
        data[15] = settings.motorDecelerationAdjust

        data[50] = settings.torqueSensorADCOffsetAdjust.toByte()
        data[51] = settings.torqueSensorRangeAdjust
        data[52] = settings.torqueSensorADCAngleAdjustedValue
        data[53] = settings.torqueSensorCalibrationOffset.toByte()
        data[54] = settings.torqueSensorMiddleOffsetAdjust.toByte()
        data[55] = settings.smoothStartRampUpPercent
        data[56] = 0x50
        data[57] = settings.batteryOvercurrentDelay

        data[76] = (settings.torqueSensorUnweightedValue and 0xFF).toByte()
        data[77] = ((settings.torqueSensorUnweightedValue shr 8) and 0xFF).toByte()
        data[78] = (settings.torqueSensorADCRange and 0xFF).toByte()
        data[79] = ((settings.torqueSensorADCRange shr 8) and 0xFF).toByte()
        data[80] = 0
        data[83] = settings.pedalTorqueAdcStepForConfig.toByte()
        data[84] = settings.torqueSensorAdcThreshold.toByte()

        setDataChecksum(data, CONFIG_FRAME_LENGTH)
        sendData(data)

        // Change to configuration sent status
        motorCommsState = MotorStates.ConfigurationRequested
    }

    /** Send periodic/life-status data to the motor */
    fun sendPeriodicData(settings: TsdOsfSettings) {
        // 13 checksummed bytes plus two CRC bytes, 15 in total.
        val data = ByteArray(PERIODIC_MESSAGE_LENGTH + 2) // Message plus checksum

        data[0] = DISPLAY_HEADER
        data[1] = PERIODIC_MESSAGE_LENGTH.toByte()
        data[2] = MESSAGE_TYPE_PERIODIC
        data[3] = settings.getAssistValue(assistLevel, settings.startupMotorMode)
        data[4] = settings.getTorqueValue(assistLevel, settings.startupMotorMode)
        data[5] = settings.motorFlagsByte(lights, walkMode)
        // Power is sent in 25 W steps and capped before the byte conversion, so it cannot wrap.
        // For example, 750 W gives 30, and 7000 W gives 280, which is capped to 255.
        data[6] = (settings.motorMaxPowerWatts / 25).coerceAtMost(255).toByte()
        data[7] = (if (walkMode) 6 else 0).toByte()
        // The ordinal is sent, so reordering TSDMotorModes changes the value the controller
        // receives.
        data[8] = settings.startupMotorMode.ordinal.toByte()
        data[9] = maxSpeed.toByte()
        data[10] = settings.extraSensorType.value
        data[11] = 0
        data[12] = 0
        setDataChecksum(data, PERIODIC_MESSAGE_LENGTH)

        sendData(data)
    }

    /** Texts for the various motor modes the controller has */
    enum class TSDMotorModes(
        /** Label shown to the user */
        val displayText: String
    ) {
        /**
         * Declaration order matters, because the ordinal is sent to the controller.
         */
        POWER("Power assist"),
        TORQUE("Torque assist"),
        CADENCE("Cadence assist"),
        EMTB("eMTB assist")
    }


    /**
     * State flags describing the motor and sensors
     */
    internal object SystemStateFlags {
        /** RW motor not initialised or permanently blocked */
        const val NOT_INIT = 1

        /** W torqueSensor error */
        const val TORQUE_SENSOR = 1 shl 1

        /** W cadenceSensor not working */
        const val CADENCE_SENSOR = 1 shl 2

        /** RW motor temporarily blocked */
        const val MOTOR_BLOCKED = 1 shl 3

        /** W throttle error detected */
        const val THROTTLE = 1 shl 4

        /** RW fatal error, restart */
        const val FATAL = 1 shl 5

        /** W battery overcurrent protection active */
        const val BATTERY_OVERCURRENT = 1 shl 6

        /** R speed sensor not working */
        const val SPEED_SENSOR = 1 shl 7
    }
}

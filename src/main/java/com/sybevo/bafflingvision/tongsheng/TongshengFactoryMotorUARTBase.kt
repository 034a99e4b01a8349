/*
 * Talks to a motor controller over a serial link: it sends a 7-byte display frame carrying lights,
 * walk mode, assist level, wheel size and max speed, and reads controller bytes into a buffer that
 * subclasses split into frames. startMonitoring runs two coroutines on scope: a receive loop every
 * 50 ms and a send loop every 100 ms. The send loop only transmits while the latest read returned
 * bytes. parseControllerMessage checks a 9-byte controller frame and turns it into MotorUpdateData
 * for emitMotorData. disconnect stops both loops, clears the ride state and sends a few final
 * frames before the base disconnect.
 */
package com.sybevo.bafflingvision.tongsheng

import android.util.Log
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.sybevo.bafflingvision.motor.MotorCommunicatorBaseWithSetup
import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.motor.Tsdz8BmsData
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.transport.additiveChecksum
import com.sybevo.bafflingvision.transport.SerialLink
import java.io.IOException
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Subclasses decide which bytes start a frame, how long each frame is and how to parse it; this
 * class owns the buffering, the timing and the shared controller-frame decoding.
 */
abstract class TongshengFactoryMotorUARTBase(
    link: SerialLink, preferences: PreferencesRepositoryInterface, parentScope: CoroutineScope
) : MotorCommunicatorBaseWithSetup(link, preferences, parentScope) {

    val sendInterval: Duration
        get() = SEND_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS)
    val receiveInterval: Duration
        get() = RECEIVE_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS)

    @Volatile
    override var walkMode = false

    @Volatile
    override var lights = false

    /**
     * Values outside 0..5 are ignored, so setting 6 leaves the previous level in place.
     */
    override var assistLevel: Int
        get() = assistLevelBacking
        set(value) {
            if (value in 0..5) assistLevelBacking = value
        }

    @Volatile
    private var runMotorCommunicationLoops = false
    // Each start numbers its loops, so loops left from before stopMonitoring end instead of
    // running beside new ones.
    @Volatile
    private var loopGeneration = 0
    /**
     * Holds bytes across reads until a whole frame has arrived; only the receive loop touches it,
     * together with receiveBufferLength.
     */
    private val receiveBuffer = ByteArray(1024)
    private var receiveBufferLength = 0
    private val readBuffer = ByteArray(256)
    /**
     * Set by each read: true when bytes arrived, false on an empty read, which pauses the unforced
     * sends.
     */
    private var controllerActive = false

    /**
     * With the default null, frames report a battery voltage of 0 and no BMS data.
     */
    protected open val currentBms: Tsdz8BmsData?
        get() = null

    protected abstract val tag: String

    /**
     * ORs the lights and walk bits with the one bit for the current gear. For example, lights on,
     * walk off and level 3 gives 0x01 or 0x02 = 0x03.
     */
    internal fun getMotorStateByte(): Byte {
        var ret = 0
        if (lights) ret = ret or CMD_LIGHTS.toInt()
        if (walkMode) ret = ret or CMD_WALK_MODE.toInt()
        when (assistLevel) {
            0 -> ret = ret or CMD_GEAR_0.toInt()
            1 -> ret = ret or CMD_GEAR_1.toInt()
            2 -> ret = ret or CMD_GEAR_2.toInt()
            3 -> ret = ret or CMD_GEAR_3.toInt()
            4 -> ret = ret or CMD_GEAR_4.toInt()
            5 -> ret = ret or CMD_GEAR_5.toInt()
        }
        // Level 1's bit is the sign bit, so the Int is negative here; toByte keeps the low 8 bits,
        // so 0x80 still goes out unchanged.
        return ret.toByte()
    }

    /**
     * The layout is: header at 0, state at 1, max power at 2 (always 0), wheel size at 3, reserved
     * at 4 (0) and max speed at 5. A wheel size of 27.5 rounds to 28, and values above 127 keep
     * their low 8 bits.
     */
    internal fun createSendMessage(): ByteArray {
        val ret = ByteArray(SEND_MESSAGE_LENGTH)
        ret[0] = DISPLAY_HEADER
        ret[SEND_OFFSET_STATE] = getMotorStateByte()
        ret[SEND_OFFSET_MAX_POWER] = 0
        ret[SEND_OFFSET_WHEEL_SIZE] = wheelSize.roundToInt().toByte()
        ret[SEND_OFFSET_RESERVED] = 0
        ret[SEND_OFFSET_MAX_SPEED] = maxSpeed.toByte()
        // lastIndex is 6, so the checksum covers bytes 0..5 and lands in byte 6.
        ret[ret.lastIndex] = getDataChecksum(ret, 0, ret.lastIndex)
        return ret
    }

    /**
     * Called with offset on a header byte; a result past length makes processBufferedData wait for
     * more bytes.
     */
    protected abstract fun frameLength(data: ByteArray, offset: Int, length: Int): Int

    protected abstract fun isFrameHeader(byte: Byte): Boolean

    /**
     * Returning false makes the scan resume one byte after offset, so a bad frame costs only its
     * header byte.
     */
    protected abstract suspend fun parseFrame(data: ByteArray, offset: Int): Boolean

    /**
     * Bit 3 of the motor-codes byte.
     */
    protected fun controllerFrameHasExtraData(data: ByteArray, offset: Int): Boolean =
        data[offset + RECEIVE_OFFSET_MOTOR_CODES].toInt() and FLAG_EXTRA_DATA_ENABLE != 0

    /**
     * Bit 1 of the motor-codes byte.
     */
    protected fun controllerFrameHasBms(data: ByteArray, offset: Int): Boolean =
        data[offset + RECEIVE_OFFSET_MOTOR_CODES].toInt() and FLAG_BMS_CONNECTED != 0

    protected suspend fun parseControllerMessage(data: ByteArray, offset: Int): Boolean {
        // On a bad checksum nothing is emitted, and the false result makes the caller skip this
        // header byte.
        if (!checkMessageChecksum(data, offset, RECEIVE_MESSAGE_LENGTH)) {
            val invalidMessage = data.copyOfRange(offset, offset + RECEIVE_MESSAGE_LENGTH)
            Log.w(tag, "Invalid checksum for message ${invalidMessage.toHexString()}")
            return false
        }

        val motorCodes = data[offset + RECEIVE_OFFSET_MOTOR_CODES]
        val hasExtraData = controllerFrameHasExtraData(data, offset)
        val errorCode = data[offset + RECEIVE_OFFSET_ERROR_CODE]
        // The battery level is reported in bars, BATTERY_FULL_BARS being a full pack
        val batteryPercentage = min(
            ((data[offset + RECEIVE_OFFSET_BATTERY].toInt() and 0xFF) * 100) / BATTERY_FULL_BARS,
            100
        )
        // A period of 0 would divide by zero in getSpeedInKmh, so both bytes being zero means
        // standing still.
        val speed = if (
            (data[offset + RECEIVE_OFFSET_SPEED_1].toInt() and 0xFF) == 0 &&
            (data[offset + RECEIVE_OFFSET_SPEED_2].toInt() and 0xFF) == 0
        ) 0.0 else getSpeedInKmh(data, offset)
        val torque = data[offset + RECEIVE_OFFSET_TORQUE].toInt() and 0xFF
        // The raw byte is in tenths: 25 gives 2.5.
        val current = (data[offset + RECEIVE_OFFSET_BATTERY_CURRENT].toInt() and 0xFF).toDouble() / 10.0

        val isActive = (motorCodes.toInt() and FLAG_MOTOR_ACTIVE) > 0

        val batteryVoltage = currentBms?.packVoltageMilliVolts ?: 0

        // An error byte of 0 becomes null, so only nonzero codes reach MotorUpdateData.
        val motorData = MotorUpdateData(
            speed, torque, current,
            this.assistLevel, hasExtraData,
            isActive, this.walkMode, isRestricted,
            batteryPercentage,
            batteryVoltage,
            currentBms,
            (errorCode.toInt() and 0xFF).takeIf { it != 0 },
            System.currentTimeMillis()
        )
        emitMotorData(motorData)

        return true
    }

    /**
     * Speed = 1000 / (2 * period) times circumference. Period 500 with 220 cm gives 1.0 * 220 *
     * 3.6 / 100 = 7.92 km/h. Periods above 1750 give 0.
     */
    fun getSpeedInKmh(data: ByteArray, offset: Int): Double {
        // The controller reports the wheel rotation period, little endian
        val speedPeriod = (data[offset + RECEIVE_OFFSET_SPEED_1].toInt() and 0xFF) or
                ((data[offset + RECEIVE_OFFSET_SPEED_2].toInt() and 0xFF) shl 8)
        if (speedPeriod > 1750) return 0.0
        val mpm = 1000.0 / (2 * speedPeriod)
        return mpm * wheelCircumferenceCm * 3.6 / 100.0
    }

    /**
     * A second call while running does nothing. Raising loopGeneration ends any loops still
     * waiting from an earlier start.
     */
    override fun startMonitoring() {
        if (runMotorCommunicationLoops) return
        runMotorCommunicationLoops = true
        val generation = ++loopGeneration
        scope.launch {
            while (isActive && runMotorCommunicationLoops && generation == loopGeneration) {
                getMotorMessages()
                delay(receiveInterval)
            }
        }
        scope.launch {
            while (isActive && runMotorCommunicationLoops && generation == loopGeneration) {
                sendMotorMessage()
                delay(sendInterval)
            }
        }
    }

    override fun stopMonitoring() {
        // Each loop exits after its current delay ends, even if monitoring starts again meanwhile.
        runMotorCommunicationLoops = false
    }

    /**
     * Reads whatever arrives within 50 ms into readBuffer, then appends it to receiveBuffer and
     * parses the result.
     */
    private suspend fun getMotorMessages() {
        if (!link.isConnected) return
        try {
            val messageLength = link.read(readBuffer, 50)
            if (messageLength == 0) {
                controllerActive = false
                return
            }
            controllerActive = true
            // Rather than overflow, all buffered bytes are dropped and the new read starts a fresh
            // buffer.
            if (receiveBufferLength + messageLength > receiveBuffer.size) {
                receiveBufferLength = 0
            }
            readBuffer.copyInto(receiveBuffer, receiveBufferLength, 0, messageLength)
            receiveBufferLength += messageLength
            // Leftover bytes from an incomplete frame now sit at the start, and their count
            // becomes the new fill level.
            receiveBufferLength = processBufferedData(data = receiveBuffer, length = receiveBufferLength)
        } catch (e: IOException) {
            Log.w(tag, "Failed to receive data: ${e.message}")
        }
    }

    /**
     * Parses all complete frames in [data] and moves an incomplete trailing frame to the start.
     * Returns the number of bytes left in the buffer.
     */
    suspend fun processBufferedData(data: ByteArray, length: Int): Int {
        // If no header byte is found, 0 is returned and everything buffered is discarded. A frame
        // whose end has not arrived is shifted to index 0 for the next read.
        var offset = 0
        do {
            while (offset < length && !isFrameHeader(data[offset])) {
                offset++
            }
            if (offset == length) return 0

            val frameLength = frameLength(data, offset, length)
            if (offset + frameLength > length) {
                System.arraycopy(data, offset, data, 0, length - offset)
                return length - offset
            }

            // On a failed parse the scan moves only one byte ahead, so a real header hidden inside
            // a rejected frame is still found.
            offset = if (parseFrame(data, offset)) offset + frameLength else offset + 1
        } while (true)
    }

    /**
     * force skips the controllerActive check, but a disconnected link still sends nothing.
     */
    fun sendMotorMessage(force: Boolean = false) {
        if ((!force && !controllerActive) || !link.isConnected) return
        val sendMessage = createSendMessage()
        try {
            link.write(sendMessage, 50)
        } catch (e: SerialTimeoutException) {
            Log.e(tag, "Failed to send periodic data in time")
        } catch (e: IOException) {
            Log.e(tag, "Failed to send data: ${e.message}")
        }
    }

    /**
     * stopMonitoring comes first so the send loop cannot interleave frames. Clearing the state
     * makes the final frames carry lights off, walk off and gear 0.
     */
    override fun disconnect() {
        stopMonitoring()
        walkMode = false
        lights = false
        assistLevel = 0
        // Blocks the caller while 4 frames go out 30 ms apart, about 90 ms plus write time, before
        // the base disconnect runs.
        runBlocking(ioDispatcher) {
            for (i in 0..<SHUTOFF_FRAME_COUNT) {
                sendMotorMessage(true)
                if (i < SHUTOFF_FRAME_COUNT - 1) {
                    delay(SHUTOFF_FRAME_GAP_MS.milliseconds)
                }
            }
        }
        super.disconnect()
    }

    companion object {
        const val BAUD: Int = 9600
        const val SEND_MESSAGE_LENGTH = 7
        const val RECEIVE_MESSAGE_LENGTH = 9
        const val CONTROLLER_HEADER: Byte = 67
        const val DISPLAY_HEADER: Byte = 89
        const val EXTRA_HEADER: Byte = 70
        private const val SEND_INTERVAL_MS = 100L
        private const val RECEIVE_INTERVAL_MS = 50L
        private const val FLAG_BMS_CONNECTED = 1 shl 1
        private const val FLAG_MOTOR_ACTIVE = 1 shl 2
        private const val FLAG_EXTRA_DATA_ENABLE = 1 shl 3
        private const val BATTERY_FULL_BARS = 12
        private const val SHUTOFF_FRAME_COUNT = 4
        private const val SHUTOFF_FRAME_GAP_MS = 30L

        private const val SEND_OFFSET_STATE = 1
        private const val SEND_OFFSET_MAX_POWER = 2
        private const val SEND_OFFSET_WHEEL_SIZE = 3
        private const val SEND_OFFSET_RESERVED = 4
        private const val SEND_OFFSET_MAX_SPEED = 5

        private const val RECEIVE_OFFSET_BATTERY = 1
        private const val RECEIVE_OFFSET_MOTOR_CODES = 2
        private const val RECEIVE_OFFSET_TORQUE = 3
        private const val RECEIVE_OFFSET_BATTERY_CURRENT = 4
        private const val RECEIVE_OFFSET_ERROR_CODE = 5
        private const val RECEIVE_OFFSET_SPEED_1 = 6
        private const val RECEIVE_OFFSET_SPEED_2 = 7

        const val EXTRA_MESSAGE_LENGTH = 15

        private const val CMD_LIGHTS: Byte = 0b00000000_00000000_00000000_00000001
        private const val CMD_WALK_MODE: Byte = 0b00000000_00000000_00000000_00100000
        private const val CMD_GEAR_0: Byte = 0b00000000_00000000_00000000_00010000
        private const val CMD_GEAR_1: Byte = 0b10000000.toByte()
        private const val CMD_GEAR_2: Byte = 0b00000000_00000000_00000000_01000000
        private const val CMD_GEAR_3: Byte = 0b00000000_00000000_00000000_00000010
        private const val CMD_GEAR_4: Byte = 0b00000000_00000000_00000000_00000100
        private const val CMD_GEAR_5: Byte = 0b00000000_00000000_00000000_00001000

        fun getDataChecksum(data: ByteArray, offset: Int = 0, length: Int = RECEIVE_MESSAGE_LENGTH): Byte =
            additiveChecksum(data, offset, length)

        /**
         * Compares the last byte with the checksum of the bytes before it. A length below 2, or a
         * frame running past the array, gives false.
         */
        fun checkMessageChecksum(data: ByteArray, offset: Int = 0, length: Int = RECEIVE_MESSAGE_LENGTH): Boolean =
            if (length >= 2 && data.size >= offset + length) {
                val givenChecksum = data[offset + length - 1]
                givenChecksum == getDataChecksum(data, offset, length - 1)
            } else false
    }
}

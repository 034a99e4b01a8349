/*
 * Stand-in device (no controller is attached here): a TSDZ2/TSDZ8 controller running the Open
 * Source Firmware, the far end of tongsheng/osf/TongshengOSFMotorUART. Frames are [header]
 * [length][type][payload][CRC-16 low, high], the CRC (Modbus) taken over the first length bytes.
 * While the display is silent it announces itself with ALIVE each tick; it answers the firmware
 * request, takes the 86-byte configuration, reports its init state to status requests (got
 * config, then init OK), and answers each periodic frame with its own. See MotorController.
 */
package standin

import kotlin.math.roundToInt

class OsfController : MotorController() {
    @Volatile var firmware = byteArrayOf(20, 1, 3)
    @Volatile var throttle = 0

    // From the configuration frame; null until one arrives.
    @Volatile var configuredWheelMm: Int? = null
    @Volatile var configuredCurrentMaxA: Int? = null

    /** Max power from the periodic frame (25 W steps). */
    @Volatile var maxPowerW: Int? = null

    private var initState = 0
    private var silentTicks = SILENT_TICKS

    override fun frameLength(data: ByteArray) = when {
        data[0] != DISPLAY_HEADER -> -1
        data.size < 2 -> 2
        else -> u8(data[1]) + 2
    }

    override fun handle(frame: ByteArray) {
        val length = frame.size - 2
        if (length < 3 || !crc(frame, length).contentEquals(frame.copyOfRange(length, frame.size))) return
        silentTicks = 0
        when (frame[2].toInt()) {
            TYPE_FIRMWARE -> send(TYPE_FIRMWARE, firmware)
            TYPE_CONFIG -> {
                configuredWheelMm = u8(frame[5]) or (u8(frame[6]) shl 8)
                configuredCurrentMaxA = u8(frame[7])
                initState = GOT_CONFIG
            }
            TYPE_STATUS -> {
                send(TYPE_STATUS, byteArrayOf(initState.toByte()))
                // Start-up ends once the display has seen the configuration taken.
                if (initState == GOT_CONFIG) initState = INIT_OK
            }
            TYPE_PERIODIC -> {
                assist = u8(frame[3])
                lights = frame[5].toInt() and 0x01 != 0
                walk = frame[5].toInt() and 0x02 != 0
                maxPowerW = u8(frame[6]) * 25
                speedLimitKmh = u8(frame[9])
                send(TYPE_PERIODIC, periodicReply())
            }
        }
    }

    override fun tick() {
        if (++silentTicks >= SILENT_TICKS) send(TYPE_ALIVE, ByteArray(0))
    }

    /** Bytes 3-19 of the reply; the ones the display does not read stay 0. */
    private fun periodicReply(): ByteArray {
        val reply = ByteArray(17)
        val volts = (voltageV * 10).roundToInt()
        val amps = (currentA * 10).roundToInt()
        val speed = (speedKmh * 10).roundToInt()
        reply[3] = volts.toByte()
        reply[4] = ((volts shr 8 and 0x07) or (amps shr 8 and 0x03 shl 6)).toByte()
        reply[5] = speed.toByte()
        reply[6] = (speed shr 8).toByte()
        reply[7] = torqueNm.toByte()
        reply[8] = amps.toByte()
        reply[12] = motorTemperatureC.toByte()
        reply[16] = throttle.toByte()
        return reply
    }

    private fun send(type: Int, payload: ByteArray) {
        val frame = byteArrayOf(CONTROLLER_HEADER, (3 + payload.size).toByte(), type.toByte()) + payload
        output(frame + crc(frame, frame.size))
    }

    private fun crc(data: ByteArray, length: Int): ByteArray {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor u8(data[i])
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1 }
        }
        return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    private companion object {
        const val DISPLAY_HEADER: Byte = 0x59
        const val CONTROLLER_HEADER: Byte = 0x43
        const val TYPE_ALIVE = 0
        const val TYPE_STATUS = 1
        const val TYPE_PERIODIC = 2
        const val TYPE_CONFIG = 3
        const val TYPE_FIRMWARE = 4
        const val GOT_CONFIG = 1
        const val INIT_OK = 2

        /** Ticks without a frame from the display after which the controller announces itself. */
        const val SILENT_TICKS = 6
    }
}

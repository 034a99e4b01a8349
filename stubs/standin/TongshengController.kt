/*
 * Stand-in device (no Tongsheng controller is attached here): a TSDZ2 or TSDZ8 controller with the
 * factory firmware, the far end of tongsheng/TongshengTsdz2MotorUART and TongshengTsdz8MotorUART.
 * It takes the display's 7-byte frame (state bits, wheel size, max speed, checksum) and sends its
 * 9-byte controller frame every tick; the TSDZ8 appends its 15-byte BMS block. See MotorController.
 */
package standin

import kotlin.math.roundToInt

class TongshengController(private val tsdz8: Boolean) : MotorController() {
    @Volatile var errorCode = 0

    // TSDZ8 battery management system.
    @Volatile var bmsConnected = true
    @Volatile var stateOfHealthPercent = 97
    @Volatile var remainingMah = 11_000
    @Volatile var batteryTemperatureC = 25
    @Volatile var chargeCycles = 42

    override fun frameLength(data: ByteArray) = if (data[0] == DISPLAY_HEADER) 7 else -1

    override fun handle(frame: ByteArray) {
        if (frame[6] != sum(frame, 6)) return
        val state = u8(frame[1])
        lights = state and 0x01 != 0
        walk = state and 0x20 != 0
        assist = GEAR_BITS.indexOfFirst { state and it != 0 }.takeIf { it >= 0 }
        speedLimitKmh = u8(frame[5])
    }

    override fun tick() {
        // The wheel's rotation period; zero when standing.
        val period = if (speedKmh > 0) (1.8 * wheelCircumferenceMm / speedKmh).roundToInt() else 0
        var flags = if (currentA > 0) 0x04 else 0
        if (tsdz8) flags = flags or 0x08 or (if (bmsConnected) 0x02 else 0)
        val frame = byteArrayOf(
            0x43, (batteryPercent * 12 / 100.0).roundToInt().toByte(), flags.toByte(), torqueNm.toByte(),
            (currentA * 10).roundToInt().toByte(), errorCode.toByte(), period.toByte(), (period shr 8).toByte(), 0,
        )
        frame[8] = sum(frame, 8)
        output(if (tsdz8) frame + bmsBlock() else frame)
    }

    private fun bmsBlock(): ByteArray {
        val block = ByteArray(15)
        block[0] = 0x46
        block[1] = batteryPercent.toByte()
        block[2] = stateOfHealthPercent.toByte()
        le16(block, 3, remainingMah)
        le16(block, 5, batteryTemperatureC + 273)
        le16(block, 7, chargeCycles)
        le16(block, 9, (currentA * 1000).roundToInt())
        le16(block, 11, (voltageV * 1000).roundToInt())
        block[13] = torqueNm.toByte()
        block[14] = sum(block, 14)
        return block
    }

    private fun le16(data: ByteArray, at: Int, value: Int) {
        data[at] = value.toByte()
        data[at + 1] = (value shr 8).toByte()
    }

    private companion object {
        const val DISPLAY_HEADER: Byte = 0x59

        /** State bit of each assist level 0-5; walk mode is 0x20, lights 0x01. */
        val GEAR_BITS = intArrayOf(0x10, 0x80, 0x40, 0x02, 0x04, 0x08)
    }
}

/*
 * Stand-in device (no Bafang controller is attached here): a Bafang BBS02/BBSHD controller running
 * bbs-fw, the far end of bafang/BafangMotorUART (polled reads and control writes) and of
 * bafang/BafangConfigProtocol (version read, flash config read and write). It answers each read
 * from its simulated state, takes control writes without answering, and keeps its flash config
 * in [config]. See MotorController.
 */
package standin

import kotlin.math.roundToInt

class BafangController : MotorController() {
    /** 1 normal, 3 braking, anything else a fault code. */
    @Volatile var status = 1
    @Volatile var firmware = byteArrayOf(1, 7, 2)
    @Volatile var configVersion = 5

    /**
     * Flash config, 154 bytes: byte 1 the max current (A); from byte 34 ten assist levels of
     * 6 bytes, each with the target current % at 1 and the max speed % at 4.
     */
    @Volatile var config = ByteArray(154).also { c ->
        c[1] = 30
        for (level in 1 until 10) {
            c[34 + level * 6 + 1] = (level * 10).toByte()
            c[34 + level * 6 + 4] = 100
        }
    }

    override fun frameLength(data: ByteArray): Int {
        val op = if (data.size > 1) u8(data[1]) else -1
        return when (u8(data[0])) {
            READ -> if (op == OP_RANGE || op == OP_VOLTAGE) 3 else 2
            WRITE -> when (op) { OP_LIGHTS -> 3; OP_SPEED_LIMIT -> 5; else -> 4 }
            CONFIG_READ -> 3
            CONFIG_WRITE -> if (data.size < 4) 4 else 5 + u8(data[3])
            else -> -1
        }
    }

    override fun handle(frame: ByteArray) {
        val op = u8(frame[1])
        when (u8(frame[0])) {
            READ -> read(op)?.let(output)
            WRITE -> if (op == OP_LIGHTS || frame.last() == sum(frame, frame.size - 1)) write(op, frame)
            CONFIG_READ -> if (frame[2] == sum(frame, 2)) when (op) {
                1 -> output(withSum(byteArrayOf(1, 1) + firmware + byteArrayOf(configVersion.toByte(), 1)))
                3 -> output(withSum(byteArrayOf(1, 3, configVersion.toByte(), config.size.toByte()) + config))
            }
            CONFIG_WRITE -> {
                val accepted = frame.last() == sum(frame, frame.size - 1) &&
                    u8(frame[2]) == configVersion && frame.size == config.size + 5
                if (accepted) config = frame.copyOfRange(4, frame.size - 1)
                output(withSum(byteArrayOf(2, 0xF1.toByte(), if (accepted) 1 else 0)))
            }
        }
    }

    private fun read(op: Int): ByteArray? = when (op) {
        0x08 -> byteArrayOf(status.toByte())
        0x11 -> twice(batteryPercent)
        0x0A -> twice((currentA * 2).roundToInt())
        0x20 -> {
            // Wheel rpm, big-endian, then high + low + opcode.
            val rpm = (speedKmh * 1_000_000 / 60 / wheelCircumferenceMm).roundToInt()
            val high = (rpm shr 8).toByte()
            val low = rpm.toByte()
            byteArrayOf(high, low, (high + low + 0x20).toByte())
        }
        0x31 -> twice(if (speedKmh > 0) 0x31 else 0x30)
        OP_VOLTAGE -> u16(((voltageV * 10).roundToInt()))
        OP_RANGE -> u16(motorTemperatureC)
        else -> null
    }

    private fun write(op: Int, frame: ByteArray) {
        val value = u8(frame[2])
        when (op) {
            0x0B -> {
                walk = value == PAS_WALK
                if (value != PAS_WALK) assist = PAS_LEVEL_CODES.indexOf(value).takeIf { it >= 0 }
            }
            0x0C -> restricted = value == MODE_ECO
            OP_SPEED_LIMIT -> {
                val rpm = (value shl 8) or u8(frame[3])
                speedLimitKmh = (rpm * wheelCircumferenceMm * 60 / 1_000_000).roundToInt()
            }
            OP_LIGHTS -> lights = value == 0xF1
        }
    }

    private fun twice(value: Int) = byteArrayOf(value.toByte(), value.toByte())

    private fun u16(value: Int) = withSum(byteArrayOf((value shr 8).toByte(), value.toByte()))

    private fun withSum(data: ByteArray) = data + sum(data, data.size)

    private companion object {
        const val READ = 0x11
        const val WRITE = 0x16
        const val CONFIG_READ = 0x01
        const val CONFIG_WRITE = 0x02
        const val OP_RANGE = 0x22
        const val OP_VOLTAGE = 0x24
        const val OP_LIGHTS = 0x1A
        const val OP_SPEED_LIMIT = 0x1F
        const val PAS_WALK = 0x06
        const val MODE_ECO = 0x02

        /** PAS register value of each controller level 0-9. */
        val PAS_LEVEL_CODES = listOf(0, 1, 0x0B, 0x0C, 0x0D, 2, 0x15, 0x16, 0x17, 3)
    }
}

/*
 * Stand-in device (no motor controller is attached here): the part common to the e-bike motor
 * controller stand-ins BafangController, TongshengController and OsfController. A controller is
 * the far end of a serial line: whatever carries the line (a USB serial device, or the nrfProxy
 * BLE board) hands it the bytes the app sent through [receive] and calls [tick] every [TICK_MS]
 * ms as its clock; the controller answers through [output]. Replies are computed from the bytes
 * received and from the simulated ride state below; the controls the app sent are recorded.
 */
package standin

import kotlin.math.PI

abstract class MotorController {
    // Simulated ride state.
    @Volatile var speedKmh = 0.0
    @Volatile var currentA = 0.0
    @Volatile var voltageV = 48.0
    @Volatile var batteryPercent = 100
    @Volatile var torqueNm = 0
    @Volatile var motorTemperatureC = 30

    /** Real circumference of the wheel: 27.5 inches. */
    @Volatile var wheelCircumferenceMm = 27.5 * 25.4 * PI

    // Controls as last received from the app; null until the protocol has carried one.
    /** Assist as the protocol carries it: the level, or for OSF the assist factor. */
    @Volatile var assist: Int? = null
    @Volatile var walk: Boolean? = null
    @Volatile var lights: Boolean? = null
    @Volatile var restricted: Boolean? = null
    @Volatile var speedLimitKmh: Int? = null

    /** Where the controller's bytes go. */
    @Volatile var output: (ByteArray) -> Unit = {}

    private var buffer = ByteArray(0)

    /** Takes bytes from the app and handles each complete frame; a byte that starts none is dropped. */
    fun receive(bytes: ByteArray) {
        buffer += bytes
        while (buffer.isNotEmpty()) {
            val length = frameLength(buffer)
            if (length > buffer.size) return
            val taken = if (length > 0) length else 1
            if (length > 0) handle(buffer.copyOf(length))
            buffer = buffer.copyOfRange(taken, buffer.size)
        }
    }

    /** Length of the frame at the start of [data] as far as its first bytes tell; -1 if no frame starts there. */
    protected abstract fun frameLength(data: ByteArray): Int

    protected abstract fun handle(frame: ByteArray)

    open fun tick() {}

    companion object {
        const val TICK_MS = 50L

        /** Low 8 bits of the sum of the first [count] bytes. */
        fun sum(data: ByteArray, count: Int): Byte = (0 until count).sumOf { data[it].toInt() }.toByte()

        fun u8(b: Byte) = b.toInt() and 0xFF
    }
}

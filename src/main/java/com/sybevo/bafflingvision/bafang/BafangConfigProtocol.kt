package com.sybevo.bafflingvision.bafang

import com.sybevo.bafflingvision.motor.config.AssistLevelConfig
import com.sybevo.bafflingvision.motor.config.MotorConfig

/**
 * Flash-config command frames and config-blob accessors.
 *
 * Every frame ends with the additive checksum from [BafangMotorUART]
 * computed over all preceding bytes.
 *
 * ## Requests (phone → controller)
 *
 *   - Read version:  `01 01 <checksum>`
 *   - Read config:   `01 03 <checksum>`
 *   - Write config:  `02 F1 05 9A <154 config bytes> <checksum>`
 *
 * ## Responses (controller → phone)
 *
 *   - Version:       `[0x01][0x01][major][minor][patch][cfgVer][type][cksum]` (8 B)
 *   - Config:        `[0x01][0x03][cfgVer][len][config bytes...][cksum]`
 *   - Write ack:     `[0x02][0xF1][status][cksum]` — status non-zero = success, 0 = fail
 *
 * ## Config-blob layout (154 bytes)
 *
 *   - byte[1]  = max current
 *   - 10 assist levels × 6 bytes, starting at byte 34
 *   - Each level: byte 1 = target current %, byte 4 = max speed %
 *
 * Only config version [SUPPORTED_CONFIG_VERSION] (5) is supported.
 */
object BafangConfigProtocol {

    /** Config version this code can read and write. */
    const val SUPPORTED_CONFIG_VERSION = 5

    // --- Frame opcodes ----------------------------------------------------------

    const val REQUEST_TYPE_READ: Byte = 0x01
    const val REQUEST_TYPE_WRITE: Byte = 0x02

    const val OPCODE_READ_VERSION: Byte = 0x01
    const val OPCODE_READ_CONFIG: Byte = 0x03
    val OPCODE_WRITE_CONFIG: Byte = 0xF1.toByte()
    val OPCODE_RESET_CONFIG: Byte = 0xF2.toByte()

    // --- Config blob layout -----------------------------------------------------

    const val CONFIG_LENGTH = 154
    const val ASSIST_LEVEL_COUNT = 10
    const val ASSIST_LEVEL_SIZE = 6
    const val OFFSET_MAX_CURRENT_AMPS = 1
    const val OFFSET_ASSIST_LEVELS = 34

    // Field offsets within the 6-byte assist-level record.
    private const val LEVEL_TARGET_CURRENT_PERCENT = 1
    private const val LEVEL_MAX_SPEED_PERCENT = 4

    const val TABLE_STANDARD = 0

    private const val VERSION_RESPONSE_LENGTH = 8

    // --- Framing ----------------------------------------------------------------

    fun buildReadVersionRequest(): ByteArray = framed(REQUEST_TYPE_READ, OPCODE_READ_VERSION)

    fun buildReadConfigRequest(): ByteArray = framed(REQUEST_TYPE_READ, OPCODE_READ_CONFIG)

    /** Write the full 154-byte config (byte index 3 = 0x9A = 154). */
    fun buildWriteConfigRequest(configBytes: ByteArray): ByteArray {
        require(configBytes.size == CONFIG_LENGTH) {
            "config must be $CONFIG_LENGTH bytes, was ${configBytes.size}"
        }
        // 4 header bytes plus 154 config bytes make 158. The checksum brings the frame to 159.
        val payload = ByteArray(4 + CONFIG_LENGTH)
        payload[0] = REQUEST_TYPE_WRITE
        payload[1] = OPCODE_WRITE_CONFIG
        payload[2] = SUPPORTED_CONFIG_VERSION.toByte()
        // 154 does not fit a signed byte, so this stores -102, which goes on the wire as 0x9A.
        payload[3] = CONFIG_LENGTH.toByte()   // 154
        configBytes.copyInto(payload, 4)
        return payload + BafangMotorUART.additiveChecksum(payload)
    }

    /** Two-byte request with the additive checksum appended. */
    private fun framed(type: Byte, opcode: Byte): ByteArray {
        val frame = byteArrayOf(type, opcode)
        return frame + BafangMotorUART.additiveChecksum(frame)
    }

    // --- Response parsing -------------------------------------------------------

    /**
     * Parse the 8-byte version response. Wrong size, header or checksum → null
     * (never guess).
     */
    fun parseVersionResponse(response: ByteArray): BafangFirmwareInfo? {
        if (response.size != VERSION_RESPONSE_LENGTH) return null
        if (response[0] != REQUEST_TYPE_READ || response[1] != OPCODE_READ_VERSION) return null
        if (!checksumValid(response)) return null
        return BafangFirmwareInfo(
            major = response[2].toUnsignedByte(),
            minor = response[3].toUnsignedByte(),
            patch = response[4].toUnsignedByte(),
            configVersion = response[5].toUnsignedByte(),
            controllerType = response[6].toUnsignedByte(),
        )
    }

    /**
     * Parse a config response. Layout `[0x01][0x03][cfgVer][len][config…][cksum]`.
     */
    fun parseConfigResponse(response: ByteArray): ParsedConfig? {
        // Five bytes is the smallest possible frame: four header bytes plus the checksum, with an
        // empty payload. This also makes reading index 3 safe.
        if (response.size < 5) return null
        if (response[0] != REQUEST_TYPE_READ || response[1] != OPCODE_READ_CONFIG) return null
        // The version is returned as read. It is not checked against SUPPORTED_CONFIG_VERSION
        // here.
        val configVersion = response[2].toUnsignedByte()
        val length = response[3].toUnsignedByte()
        // Four header bytes, the payload and one checksum byte. A 154-byte payload gives a
        // 159-byte response, and the one-byte length caps it at 4 + 255 + 1 = 260.
        val expectedSize = 4 + length + 1
        // The size must match before the checksum and copy run, so copyOfRange(4, 4 + length)
        // stays in bounds.
        if (response.size != expectedSize) return null
        if (!checksumValid(response)) return null
        return ParsedConfig(
            configVersion = configVersion,
            configBytes = response.copyOfRange(4, 4 + length),
        )
    }

    /** Write ack: `[0x02][0xF1][status][cksum]` (4 bytes). Non-zero = success, 0 = fail. */
    fun parseWriteResult(response: ByteArray): Boolean? {
        if (response.size != 4) return null
        if (response[0] != REQUEST_TYPE_WRITE || response[1] != OPCODE_WRITE_CONFIG) return null
        if (!checksumValid(response)) return null
        // Any non-zero status counts as success.
        return response[2].toUnsignedByte() != 0
    }

    data class ParsedConfig(
        val configVersion: Int,
        val configBytes: ByteArray,
    ) {
        /**
         * A data class would compare arrays by reference. This compares their contents.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ParsedConfig) return false
            return configVersion == other.configVersion && configBytes.contentEquals(other.configBytes)
        }

        /**
         * Built from contentHashCode so that content-equal instances hash alike.
         */
        override fun hashCode(): Int = configVersion * 31 + configBytes.contentHashCode()
    }

    // --- Config ↔ MotorConfig mapping ------------------------------------------

    /**
     * Project a 154-byte config into the display/apply type. Only max current
     * and the 10 assist levels are read.
     */
    fun toMotorConfig(configBytes: ByteArray): MotorConfig {
        require(configBytes.size == CONFIG_LENGTH) {
            "config must be $CONFIG_LENGTH bytes, was ${configBytes.size}"
        }
        val levels = (0 until ASSIST_LEVEL_COUNT).map { i ->
            val base = OFFSET_ASSIST_LEVELS + i * ASSIST_LEVEL_SIZE
            AssistLevelConfig(
                targetCurrentPercent = configBytes[base + LEVEL_TARGET_CURRENT_PERCENT]
                    .toUnsignedByte(),
                maxSpeedPercent = configBytes[base + LEVEL_MAX_SPEED_PERCENT].toUnsignedByte(),
            )
        }
        return MotorConfig(
            maxCurrentAmps = configBytes[OFFSET_MAX_CURRENT_AMPS].toUnsignedByte(),
            levels = levels,
        )
    }

    /**
     * Overlay the mutable fields of a [MotorConfig] onto a full 154-byte
     * config, preserving the device's other fields exactly.
     */
    fun applyToConfigBytes(configBytes: ByteArray, config: MotorConfig): ByteArray {
        require(configBytes.size == CONFIG_LENGTH) {
            "config must be $CONFIG_LENGTH bytes, was ${configBytes.size}"
        }
        // Works on a copy, so the caller's array is never changed.
        val out = configBytes.copyOf()
        out[OFFSET_MAX_CURRENT_AMPS] = config.maxCurrentAmps.toByteClamped()
        // Levels past the tenth are ignored. If fewer than ten are given, the remaining records
        // keep the device's bytes.
        config.levels.take(ASSIST_LEVEL_COUNT).forEachIndexed { i, level ->
            val base = OFFSET_ASSIST_LEVELS + i * ASSIST_LEVEL_SIZE
            out[base + LEVEL_TARGET_CURRENT_PERCENT] = level.targetCurrentPercent.toByteClamped()
            out[base + LEVEL_MAX_SPEED_PERCENT] = level.maxSpeedPercent.toByteClamped()
        }
        return out
    }

    // --- Internals --------------------------------------------------------------

    private fun checksumValid(frame: ByteArray): Boolean =
        BafangMotorUART.additiveChecksum(frame, 0, frame.size - 1) == frame.last()

    /**
     * Kotlin bytes are signed. 0x9A reads as -102 through toInt(), and masking restores 154.
     */
    private fun Byte.toUnsignedByte(): Int = toInt() and 0xFF

    /**
     * Clamps to 0..255 before narrowing. Without it, 300 would wrap to 44. With it, 300 becomes
     * 255 and -5 becomes 0.
     */
    private fun Int.toByteClamped(): Byte = coerceIn(0, 0xFF).toByte()
}

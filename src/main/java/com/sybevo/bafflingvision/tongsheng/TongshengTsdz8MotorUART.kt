/*
 * Decodes the factory-protocol UART stream from a motor whose controller frames may carry a
 * 15-byte BMS trailer. frameLength tells the base class whether to read a short frame or 24 bytes.
 * parseFrame then decodes that trailer into pendingBms before passing the controller part to the
 * shared parser, which reads it back through currentBms.
 */
package com.sybevo.bafflingvision.tongsheng

import android.annotation.SuppressLint
import android.util.Log

import com.sybevo.bafflingvision.motor.Tsdz8BmsData
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.transport.SerialLink

import kotlinx.coroutines.CoroutineScope

@SuppressLint("MissingPermission")
class TongshengTsdz8MotorUART(
    link: SerialLink,
    preferences: PreferencesRepositoryInterface,
    parentScope: CoroutineScope,
) : TongshengFactoryMotorUARTBase(link, preferences, parentScope) {

    override val tag = "TongshengTsdz8MotorUART"

    /**
     * Only parseFrame writes this field, and it does so on every frame. A frame without a valid
     * trailer sets it to null, so BMS data from an earlier frame is never reported.
     */
    private var pendingBms: Tsdz8BmsData? = null

    override fun isFrameHeader(b: Byte): Boolean = b == CONTROLLER_HEADER

    // Controller-only frames are 9 bytes; frames carrying extra data append a
    // 15-byte BMS message, giving 24 bytes in total.
    override fun frameLength(data: ByteArray, offset: Int, length: Int): Int {
        // Too few bytes are buffered to read the controller frame's extra-data flag, so the
        // minimum length is returned instead of a guess.
        if (length - offset < RECEIVE_MESSAGE_LENGTH) return RECEIVE_MESSAGE_LENGTH
        return when {
            controllerFrameHasExtraData(data, offset) -> 24
            else                                     -> RECEIVE_MESSAGE_LENGTH
        }
    }

    override val currentBms: Tsdz8BmsData? get() = pendingBms

    override suspend fun parseFrame(data: ByteArray, offset: Int): Boolean {
        // Assigned before parseControllerMessage runs, so currentBms already returns this
        // frame's BMS data during that call.
        pendingBms = if (controllerFrameHasExtraData(data, offset)) {
            // The trailer starts right after the controller frame. A separate flag in the
            // controller frame decides whether the battery fields are filled in or left null.
            parseBmsMessage(data, offset + RECEIVE_MESSAGE_LENGTH, controllerFrameHasBms(data, offset))
        } else {
            null
        }

        return parseControllerMessage(data, offset)
    }

    // Returns null if the header or checksum is invalid.
    // BMS-derived fields are null when bmsConnected=false.
    private fun parseBmsMessage(data: ByteArray, offset: Int, bmsConnected: Boolean): Tsdz8BmsData? {
        // A bad header only discards this frame's BMS data. parseFrame still parses the controller
        // part.
        if (data[offset] != EXTRA_HEADER) {
            Log.w(tag, "Expected BMS header 0x46 at offset $offset, got ${data[offset].toInt()}")
            return null
        }
        if (!checkMessageChecksum(data, offset, EXTRA_MESSAGE_LENGTH)) {
            // The inclusive range offset..offset + 14 covers the whole 15-byte message for the
            // log.
            Log.w(tag, "Invalid BMS checksum for message ${data.slice(offset..offset + 14).toByteArray().toHexString()}")
            return null
        }
        // The second field is always null here. Torque delta and the load channel are read even
        // when no BMS is connected.
        return Tsdz8BmsData(
            if (!bmsConnected) null else u16le(data, offset + BMS_OFFSET_VOLTAGE_MV),
            null,
            if (!bmsConnected) null else data[offset + BMS_OFFSET_SOC].toInt() and 0xff,
            if (!bmsConnected) null else u16le(data, offset + BMS_OFFSET_TEMPERATURE_K),
            if (!bmsConnected) null else data[offset + BMS_OFFSET_SOH].toInt() and 0xff,
            if (!bmsConnected) null else u16le(data, offset + BMS_OFFSET_REMAINING_MAH),
            if (!bmsConnected) null else u16le(data, offset + BMS_OFFSET_CYCLES),
            data[offset + BMS_OFFSET_TORQUE_DELTA].toInt() and 0xff,
            u16le(data, offset + EXTENSION_OFFSET_LOAD_CHANNEL),
            bmsConnected,
        )
    }

    // Reads an unsigned 16-bit little-endian value.
    private fun u16le(data: ByteArray, index: Int): Int =
        (data[index].toInt() and 0xff) or ((data[index + 1].toInt() and 0xff) shl 8)

    companion object {
        // All offsets count from the start of the BMS message, where EXTRA_HEADER sits at index 0.
        private const val EXTENSION_OFFSET_LOAD_CHANNEL = 9

        private const val BMS_OFFSET_SOC             = 1
        private const val BMS_OFFSET_SOH             = 2
        private const val BMS_OFFSET_REMAINING_MAH   = 3   // u16LE
        private const val BMS_OFFSET_TEMPERATURE_K   = 5   // u16LE, Kelvin
        private const val BMS_OFFSET_CYCLES          = 7   // u16LE
        private const val BMS_OFFSET_TORQUE_DELTA    = 13
        // A u16 at 11 takes bytes 11 and 12. It sits between the load channel at 9-10 and the
        // torque delta at 13.
        private const val BMS_OFFSET_VOLTAGE_MV      = 11  // u16LE
    }
}

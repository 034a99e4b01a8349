/*
 * Adapts the shared factory-protocol UART base to a motor whose frames all have one fixed size:
 * every CONTROLLER_HEADER byte starts a frame, and each frame goes straight to the base class's
 * controller-message parser.
 */
package com.sybevo.bafflingvision.tongsheng

import android.annotation.SuppressLint

import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.transport.SerialLink

import kotlinx.coroutines.CoroutineScope

@SuppressLint("MissingPermission")
class TongshengTsdz2MotorUART(
    link: SerialLink,
    preferences: PreferencesRepositoryInterface,
    parentScope: CoroutineScope,
) : TongshengFactoryMotorUARTBase(link, preferences, parentScope) {

    override val tag = "TongshengTsdz2MotorUART"
    override fun isFrameHeader(b: Byte): Boolean = b == CONTROLLER_HEADER
    /**
     * The data, offset and length arguments are ignored because frames in this protocol never vary
     * in size.
     */
    override fun frameLength(data: ByteArray, offset: Int, length: Int): Int = RECEIVE_MESSAGE_LENGTH
    override suspend fun parseFrame(data: ByteArray, offset: Int): Boolean = parseControllerMessage(data, offset)
}

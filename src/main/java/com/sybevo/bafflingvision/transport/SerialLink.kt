package com.sybevo.bafflingvision.transport

import com.sybevo.bafflingvision.motor.MotorUpdateData
import com.sybevo.bafflingvision.state.UiState
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

/** Raw serial link to the device. */
interface SerialLink {
    /** Current connection lifecycle and telemetry snapshot. */
    val uiState: StateFlow<UiState>

    /** Whether the underlying port/socket is open. */
    val isConnected: Boolean

    /** Starts the connection attempt. */
    fun connect()

    /** Tears down the underlying port/socket. */
    fun disconnect()

    /** Reads bytes from the device into [dest]. Returns the byte count read. */
    @Throws(IOException::class)
    fun read(
        dest: ByteArray,
        timeoutMs: Int,
    ): Int

    /** Writes [data] to the device. */
    @Throws(IOException::class)
    fun write(
        data: ByteArray,
        timeoutMs: Int,
    )

    /** Pushes a motor update into the UI state. */
    suspend fun emitMotorData(data: MotorUpdateData)
}

/*
 * Defines the contract for a motor controller connection: a flow of UI states, calls to connect,
 * disconnect and start or stop monitoring, and the rider's settings as mutable properties.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.state.UiState
import kotlinx.coroutines.flow.Flow

interface MotorCommunicationInterface {
    val motorState: Flow<UiState>

    fun connect()
    fun disconnect()
    fun startMonitoring()
    fun stopMonitoring()

    fun destroy() {}

    var assistLevel: Int
    var lights: Boolean
    var walkMode: Boolean
    var restrictedMode: Boolean

    /**
     * By default, configuration reads and writes return an `Error` result; only implementations
     * that override them support configuration.
     */
    suspend fun readMotorConfig(): MotorConfigReadResult =
        MotorConfigReadResult.Error("Connected controller does not support configuration")

    suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult =
        MotorConfigWriteResult.Error("Connected controller does not support configuration")
}

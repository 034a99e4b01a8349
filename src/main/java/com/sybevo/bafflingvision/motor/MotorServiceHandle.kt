/*
 * Defines what a motor service must provide to MotorRepository: a UI state flow, connection and
 * monitoring calls, and four read-write control properties that the repository reads and sets
 * directly.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.state.UiState
import kotlinx.coroutines.flow.Flow

/**
 * Interface through which MotorRepository talks to the motor service.
 */
interface MotorServiceHandle {
    val motorState: Flow<UiState>
    fun connect()
    fun disconnect()
    var walkMode: Boolean
    var restrictedMode: Boolean
    var lights: Boolean
    var assistLevel: Int

    fun startMonitoring()
    fun stopMonitoring()
    /**
     * Defaults return an Error result, so an implementation without configuration support need not
     * override these.
     */
    suspend fun readMotorConfig(): MotorConfigReadResult =
        MotorConfigReadResult.Error("Connected controller does not support configuration")

    suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult =
        MotorConfigWriteResult.Error("Connected controller does not support configuration")
}

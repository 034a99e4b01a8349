package com.sybevo.bafflingvision.motor.config

/**
 * Outcome of reading a motor configuration: success with the firmware version and config, an
 * unsupported config version number, or an error message.
 */
sealed interface MotorConfigReadResult {
        data class Success(
            val firmwareVersion: String,
            val config: MotorConfig
        ) : MotorConfigReadResult
        data class UnsupportedVersion(val configVersion: Int) : MotorConfigReadResult
        data class Error(val message: String) : MotorConfigReadResult
    }

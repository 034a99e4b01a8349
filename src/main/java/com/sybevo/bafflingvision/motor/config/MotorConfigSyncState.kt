/*
 * Closed set of states the motor-config sync job can be in: idle, reading or writing, or a
 * finished outcome that toSyncState builds from a read or write result.
 */
package com.sybevo.bafflingvision.motor.config

/** Snapshot of the motor-config sync job. */
sealed interface MotorConfigSyncState {
    data object Idle : MotorConfigSyncState
    data object Reading : MotorConfigSyncState
    data object Writing : MotorConfigSyncState

    data class ReadSucceeded(
        val firmwareVersion: String,
        val config: MotorConfig,
    ) : MotorConfigSyncState

    /**
     * Shared by read and write outcomes, and both mappers pass configVersion through unchanged.
     */
    data class UnsupportedVersion(val configVersion: Int) : MotorConfigSyncState

    data class WriteSucceeded(val ampsChanged: Boolean) : MotorConfigSyncState

    data object WriteRejected : MotorConfigSyncState

    data class Failed(val message: String) : MotorConfigSyncState
}

@file:JvmName("MotorConfigSyncStateKt")

package com.sybevo.bafflingvision.motor.config

/**
 * Maps a protocol [MotorConfigReadResult] onto the sync state machine snapshot.
 */
fun MotorConfigReadResult.toSyncState(): MotorConfigSyncState = when (this) {
    is MotorConfigReadResult.Success ->
        MotorConfigSyncState.ReadSucceeded(firmwareVersion, config)
    is MotorConfigReadResult.UnsupportedVersion ->
        MotorConfigSyncState.UnsupportedVersion(configVersion)
    is MotorConfigReadResult.Error -> MotorConfigSyncState.Failed(message)
}

/** Maps a protocol [MotorConfigWriteResult] onto the sync state machine snapshot. */
fun MotorConfigWriteResult.toSyncState(): MotorConfigSyncState = when (this) {
    is MotorConfigWriteResult.Success ->
        MotorConfigSyncState.WriteSucceeded(ampsChanged)
    is MotorConfigWriteResult.UnsupportedVersion ->
        MotorConfigSyncState.UnsupportedVersion(configVersion)
    // Rejected is a data object, so this branch matches by equality without is. It maps to
    // WriteRejected, which carries no message, unlike Error, which becomes Failed.
    MotorConfigWriteResult.Rejected -> MotorConfigSyncState.WriteRejected
    is MotorConfigWriteResult.Error -> MotorConfigSyncState.Failed(message)
}

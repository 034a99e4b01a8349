/*
 * Outcomes of a motor-config write, and toSyncState maps each case to exactly one sync state.
 */
package com.sybevo.bafflingvision.motor.config

sealed interface MotorConfigWriteResult {
    data class Success(val ampsChanged: Boolean) : MotorConfigWriteResult
    data class UnsupportedVersion(val configVersion: Int) : MotorConfigWriteResult
    /**
     * Holds no data, so the mapper matches it by value rather than with is.
     */
    data object Rejected : MotorConfigWriteResult
    data class Error(val message: String) : MotorConfigWriteResult
}

package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.motor.MotorUpdateData

/**
 * Sealed, so the when in isConnectionError must list every subclass, and adding a state forces a
 * decision there.
 */
sealed class UiState {
    /** The service is not running or has not yet bound. */
    data object ServiceNotStarted : UiState()

    /** One or more required permissions are denied. */
    data object NoPermission : UiState()

    /** Service is running but has no active connection to the device. */
    data object Disconnected : UiState()

    /** A connection attempt is in progress. */
    data class Connecting(val message: String? = null) : UiState()

    /** The connection is established and ready. */
    data object Ready : UiState()

    /**
     * Carries the derived MotorUiState and counts as a connected state in isConnectionError.
     */
    data class UiData(val motorUiState: MotorUiState) : UiState()

    /** A [MotorUpdateData] has been successfully parsed but UI data update not yet run. */
    data class MotorData(val motorData: MotorUpdateData) : UiState()

    /** A fatal error occurred while connecting. */
    data class ConnectionError(val message: String) : UiState()

    /** The connection was lost and reconnect attempts are in progress. */
    data class Reconnecting(val message: String) : UiState()

}

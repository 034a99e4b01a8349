package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.util.kmToMiles

/**
 * Derives the status line shown by the motor connection notification from the live [UiState]:
 * the speed and battery readout while motor data is available, otherwise the connection state
 * prefixed with the name of the active transport.
 */
object MotorNotificationText {

    /** The main status line for this [state]; speed is shown in the configured [displayUnit]. */
    fun statusText(state: UiState, transportName: String, displayUnit: DisplayUnit): String {
        // No else branch, so a new UiState subtype will not compile until it gets a line here.
        return when (state) {
            is UiState.UiData -> motorDataText(state.motorUiState.speed, state.motorUiState.battery, displayUnit)
            is UiState.MotorData -> motorDataText(state.motorData.speed, state.motorData.battery, displayUnit)
            UiState.ServiceNotStarted -> "Motor not started"
            UiState.Ready -> "$transportName ready"
            UiState.Disconnected -> "$transportName disconnected"
            is UiState.Connecting -> state.message ?: "Connecting to $transportName"
            UiState.NoPermission -> "$transportName permission denied"
            is UiState.ConnectionError -> "$transportName error: ${state.message}"
            is UiState.Reconnecting -> "$transportName connection lost, attempting to reconnect"
        }
    }

    private fun motorDataText(speedKmh: Double, battery: Int, displayUnit: DisplayUnit): String {
        // Speed always arrives in km/h and is converted only for IMPERIAL.
        val displaySpeed = if (displayUnit == DisplayUnit.IMPERIAL) kmToMiles(speedKmh) else speedKmh
        // Uses the default locale, so the decimal separator may be a comma. For example, 20.0 and
        // 80 give "20.0 <label> • Battery ~80%"; %% prints a literal percent sign.
        return "%.1f %s • Battery ~%d%%".format(displaySpeed, displayUnit.label, battery)
    }
}

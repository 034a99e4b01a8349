/*
 * Groups heart rate, optional navigation state and a connection error flag into one UI state.
 */
package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.turnbyturn.NavigationState

data class AuxiliaryUiState(
    val heartRate: HeartRateUiState = HeartRateUiState(),
    val navigation: NavigationState? = null,
    val connectionError: Boolean = false
) {
    /**
     * Empty, so extension functions can be declared on the companion.
     */
    companion object
}

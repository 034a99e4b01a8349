/*
 * Marks each UiState as a connection problem or not; because the when covers the sealed class
 * exhaustively, any new state must be sorted here before the code compiles.
 */
@file:JvmName("UiStateKt")

package com.sybevo.bafflingvision.state

val UiState.isConnectionError
    get(): Boolean = when (this) {
        UiState.Disconnected,
        UiState.NoPermission,
        is UiState.ConnectionError,
        is UiState.Reconnecting, -> true

        UiState.ServiceNotStarted,
        is UiState.Connecting,
        UiState.Ready,
        is UiState.UiData,
        is UiState.MotorData,
            -> false
    }

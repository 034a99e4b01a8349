package com.sybevo.bafflingvision.turnbyturn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the current [NavigationState] built from Maps' navigation
 * notifications and exposes it as a [StateFlow].
 *
 * Every [update] re-arms an expiry timer: if no new state arrives within
 * [staleTimeoutMs] (by default [DEFAULT_STALE_TIMEOUT_MS], 3 minutes), the
 * state is cleared.
 */
class NavigationRepository(
    private val scope: CoroutineScope,
    private val staleTimeoutMs: Long = DEFAULT_STALE_TIMEOUT_MS,
) {
    private val _state = MutableStateFlow<NavigationState?>(null)
    val state: StateFlow<NavigationState?> = _state.asStateFlow()

    private var expiryJob: Job? = null

    /**
     * Each update cancels the pending expiry and starts a new one. With the default timeout,
     * updates at 0 s and 120 s clear the state at 300 s.
     */
    fun update(state: NavigationState) {
        _state.value = state
        armStaleTimer()
    }

    fun clear() {
        // The pending expiry is cancelled so no timer outlives the cleared state.
        expiryJob?.cancel()
        expiryJob = null
        _state.value = null
    }

    private fun armStaleTimer() {
        expiryJob?.cancel()
        expiryJob = scope.launch {
            delay(staleTimeoutMs)
            // Runs only if no update or clear cancelled this job during the delay.
            _state.value = null
            expiryJob = null
        }
    }

    companion object {
        const val DEFAULT_STALE_TIMEOUT_MS = 180_000L
    }
}

/*
 * Hands out doubling reconnect delays, capped at the maximum; reset restarts the sequence at the
 * initial delay.
 */
package com.sybevo.bafflingvision.heartrate

import kotlin.ranges.coerceAtMost

class HrReconnectPolicy(
    private val initialDelayMs: Long = INITIAL_DELAY_MS,
    private val maxDelayMs: Long = MAX_DELAY_MS,
) {
    private var nextDelay = initialDelayMs

    fun nextDelayMs(): Long {
        val current = nextDelay
        // Defaults yield 2000, 4000, 8000, 16000, then 30000 on every later call.
        nextDelay = (nextDelay * 2).coerceAtMost(maxDelayMs)
        return current
    }

    fun reset() {
        nextDelay = initialDelayMs
    }

    companion object {
        const val INITIAL_DELAY_MS = 2_000L
        const val MAX_DELAY_MS = 30_000L
    }
}

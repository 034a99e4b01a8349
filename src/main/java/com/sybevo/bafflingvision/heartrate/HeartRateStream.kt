package com.sybevo.bafflingvision.heartrate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Heart rate stream. Drives [bpm] and clears it after [staleTimeoutMs] without updates.
 */
class HeartRateStream(
    private val scope: CoroutineScope,
    private val staleTimeoutMs: Long = STALE_TIMEOUT_MS,
) {
    private val _bpm = MutableStateFlow<Int?>(null)
    val bpm: StateFlow<Int?> = _bpm

    private var staleJob: Job? = null

    fun onMeasurement(payload: ByteArray) {
        // Malformed or non-positive readings leave bpm and the running stale timer untouched.
        val value = parseHeartRateMeasurement(payload) ?: return
        _bpm.value = value
        // Each valid reading restarts the window, so bpm clears only after staleTimeoutMs with no
        // valid reading.
        staleJob?.cancel()
        staleJob =
            scope.launch {
                delay(staleTimeoutMs)
                _bpm.value = null
            }
    }

    /**
     * Call when the HR link is closed. Stops the pending stale timer and clears [bpm].
     */
    fun onLinkClosed() {
        staleJob?.cancel()
        staleJob = null
        _bpm.value = null
    }

    companion object {
        const val STALE_TIMEOUT_MS = 10_000L

        /**
         * Parses a Heart Rate Measurement notification. Returns null for short payloads or non-positive values.
         */
        fun parseHeartRateMeasurement(payload: ByteArray): Int? {
            if (payload.isEmpty()) return null
            val flags = payload[0].toInt() and 0xFF
            // Flag bit 0 selects a 16-bit little-endian value. For example, flags 0x01 with bytes
            // 0x2C 0x01 gives 300.
            val hr16 = (flags and 0x1) != 0
            return if (hr16) {
                if (payload.size < 3) return null
                (payload[1].toInt() and 0xFF) or ((payload[2].toInt() and 0xFF) shl 8)
            } else {
                if (payload.size < 2) return null
                payload[1].toInt() and 0xFF
            }.takeIf { it > 0 }
        }
    }
}

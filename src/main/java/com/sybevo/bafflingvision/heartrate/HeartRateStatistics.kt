package com.sybevo.bafflingvision.heartrate

import com.sybevo.bafflingvision.graph.GraphWindow
import com.sybevo.bafflingvision.state.HeartRateUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 *  Pushes a [HeartRateUiState] snapshot to [state] every [sampleIntervalMs]
 * ms. Samples the latest Bpm signal every interval (not on signal arrival).
 * If no reading is available, the graph records 0.
 *
 * @param bpmFlow [HeartRateRepository.heartRateBpm]
 * @param clock timestamp provider for i.e. testing (defaults to [System.currentTimeMillis]).
 * @param sampleIntervalMs how often [state] emits, and the [GraphWindow] sample cadence.
 */
class HeartRateStatistics(
    bpmFlow: Flow<Int?>,
    scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sampleIntervalMs: Long = DEFAULT_SAMPLE_INTERVAL_MS,

) {
    companion object {
        const val DEFAULT_SAMPLE_INTERVAL_MS = 1_000L
    }

    private val graph = GraphWindow(sampleIntervalMs, clock())
    private val _state = MutableStateFlow(HeartRateUiState(null, graph.snapshot()))
    val state: StateFlow<HeartRateUiState> = _state.asStateFlow()
    // Last reading from bpmFlow.
    @Volatile
    private var latestBpm: Int? = null

    init {
        // Event driven update of latest Bpm from bpmFlow
        scope.launch { bpmFlow.collect { bpm -> latestBpm = bpm } }

        // Timed update of _state every sampleIntervalMs
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first sample lands one interval after start, and
                // processing time adds to each gap.
                delay(sampleIntervalMs)
                // Read the volatile field once so the graph and the emitted state use the same
                // value.
                val bpm = latestBpm
                // A missing reading becomes 0 so the graph still gets one sample per interval,
                // while the state keeps null.
                graph.add(clock(), bpm ?: 0)
                _state.value = HeartRateUiState(bpm, graph.snapshot())
            }
        }
    }
}

package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.turnbyturn.SAMPLE_NAV_STATE

/**
 * Fixed so editor defaults always show the same bpm alongside generated graph data.
 */
const val EDITOR_HEART_RATE_BPM = 132

/** Sample state with dummy heart rate data and the sample navigation state. */
fun AuxiliaryUiState.Companion.getEditorDefaults(): AuxiliaryUiState =
    AuxiliaryUiState(
        heartRate = HeartRateUiState(
            bpm = EDITOR_HEART_RATE_BPM,
            graph = GraphPoint.generateDummyData(60.0, 180.0, 8.0, 20)
        ),
        navigation = SAMPLE_NAV_STATE,
        connectionError = false
    )

/*
 * Holds a heart rate in bpm, null by default, and the points for its graph.
 */
package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.graph.GraphWindow.Companion.GRAPH_WINDOW_SIZE

/**
 * By default the graph is filled by generateZeroData with GRAPH_WINDOW_SIZE points.
 */
data class HeartRateUiState(
    val bpm: Int? = null,
    val graph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE)
)

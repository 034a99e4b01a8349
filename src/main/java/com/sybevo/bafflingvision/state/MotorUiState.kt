/*
 * Holds one immutable snapshot of motor telemetry for the UI. It covers live readings, session
 * maxima and average, seven graph histories, ride counters, mode flags, battery data, optional
 * extended data and an optional fault code. Every field has a default, so MotorUiState() gives an
 * all-zero state whose graphs are pre-filled with GRAPH_WINDOW_SIZE zero points and whose
 * timestamp is the construction time. As a data class, it is updated with copy, which keeps
 * timeStamp unless a new one is passed.
 */
package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.graph.GraphWindow.Companion.GRAPH_WINDOW_SIZE
import com.sybevo.bafflingvision.motor.ExtendedMotorData

/**
 * Centralized State Management (MotorUiState)
 */
data class MotorUiState(
    val speed: Double = 0.0,
    val torque: Int = 0,
    val amps: Double = 0.0,
    val watts: Double = 0.0,
    
    // High-water marks for current session
    val maxAmps: Double = 0.0,
    val maxSpeed: Double = 0.0,
    val avgSpeed: Double = 0.0,
    val maxWatts: Double = 0.0,

    // History buffers
    val speedGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val ampsGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val wattsGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val torqueGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val voltageGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val socGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),
    val temperatureGraph: List<GraphPoint> = GraphPoint.generateZeroData(GRAPH_WINDOW_SIZE),

    val assistLevel: Int = 0,
    val tripDistance: Double = 0.0,

    val totalDistance: Double = 0.0,

    val totalAmpHours: Double = 0.0, // In Amp Hours (Ah)

    val isControllerAwake: Boolean = false,
    val isMotorActive: Boolean = false,
    val isWalkModeActive: Boolean = false,
    val isEcoMode: Boolean = false,

    // Hardware/BMS Telemetry
    val battery: Int = 0,            // Battery SoC
    val batteryVoltageMilliVolts: Int = 0, // Battery Voltage in millivolts
    
    val extended: ExtendedMotorData? = null,

    // null when no fault is reported
    val faultCode: Int? = null,

    val timeStamp: Long = System.currentTimeMillis()
) {
    /**
     * The empty companion lets extension functions such as getEditorDefaults be called on the type
     * itself, as MotorUiState.getEditorDefaults().
     */
    companion object
}

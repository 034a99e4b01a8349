/*
 * Builds a filled-in MotorUiState for preview tooling, and JvmName sets MotorUiStateKt as the Java
 * class holding it.
 */
@file:JvmName("MotorUiStateKt")

package com.sybevo.bafflingvision.state

import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.motor.Tsdz8BmsData

/**
 * Provides DEFAULTS for the Preview/Editor tool so we can see the UI without a ride.
 */
fun MotorUiState.Companion.getEditorDefaults(): MotorUiState {
    // One dummy list is shared by all seven graph fields, so every preview chart shows the same
    // curve.
    val dummyGraph = GraphPoint.generateDummyData()
    // Fields not passed, such as torque and battery, keep their zero or false defaults.
    return MotorUiState(
        speed = 50.2, amps = 6.0, watts = 350.5,
        maxAmps = 19.9, maxSpeed = 75.0, avgSpeed = 24.6, maxWatts = 1450.0,
        speedGraph = dummyGraph, ampsGraph = dummyGraph,
        wattsGraph = dummyGraph, torqueGraph = dummyGraph, voltageGraph = dummyGraph, socGraph = dummyGraph,
        temperatureGraph = dummyGraph,
        assistLevel = 3,
        batteryVoltageMilliVolts = 52100,
        extended = Tsdz8BmsData(52100, null, 87, 300, 95, 12400, 42, 0, 12000, true),
        faultCode = 0x21
    )
}

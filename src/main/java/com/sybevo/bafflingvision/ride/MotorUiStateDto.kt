/*
 * Holds one snapshot of motor readings, running peaks and averages, time-series graph points, trip
 * totals and status flags as a single serializable value that kotlinx.serialization can encode and
 * decode.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a freshly constructed instance or decoded input missing a field
 * gets zeros, false or empty lists, while extended and faultCode stay null when absent.
 */
@Serializable
data class MotorUiStateDto(
    val speed: Double = 0.0,
    val torque: Int = 0,
    val amps: Double = 0.0,
    val watts: Double = 0.0,
    val maxAmps: Double = 0.0,
    val maxSpeed: Double = 0.0,
    val avgSpeed: Double = 0.0,
    val maxWatts: Double = 0.0,
    val speedGraph: List<GraphPointDto> = emptyList(),
    val ampsGraph: List<GraphPointDto> = emptyList(),
    val wattsGraph: List<GraphPointDto> = emptyList(),
    val torqueGraph: List<GraphPointDto> = emptyList(),
    val voltageGraph: List<GraphPointDto> = emptyList(),
    val socGraph: List<GraphPointDto> = emptyList(),
    val temperatureGraph: List<GraphPointDto> = emptyList(),
    val assistLevel: Int = 0,
    val tripDistance: Double = 0.0,
    val totalDistance: Double = 0.0,
    val totalAmpHours: Double = 0.0,
    val isControllerAwake: Boolean = false,
    val isMotorActive: Boolean = false,
    val isWalkModeActive: Boolean = false,
    val isEcoMode: Boolean = false,
    val battery: Int = 0,
    val batteryVoltageMilliVolts: Int = 0,
    val extended: ExtendedMotorDataDto? = null,
    val faultCode: Int? = null,
    val timeStamp: Long = 0L
)

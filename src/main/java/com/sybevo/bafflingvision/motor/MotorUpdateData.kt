/*
 * Immutable snapshot of motor controller readings; extended data and fault code stay null when
 * they are absent.
 */
package com.sybevo.bafflingvision.motor

/**
 * Unset fields default to zero or false, and timeStamp defaults to the wall clock at construction.
 */
data class MotorUpdateData(
    val speed: Double = 0.0,
    val torque: Int = 0,
    val amps: Double = 0.0,
    val assistLevel: Int = 0,
    val isControllerAwake: Boolean = false,
    val isMotorActive: Boolean = false,
    val isWalkModeActive: Boolean = false,
    val isEcoMode: Boolean = false,
    val battery: Int = 0,
    val batteryVoltageMilliVolts: Int = 0, // Pack voltage in mV
    val extended: ExtendedMotorData? = null,
    val faultCode: Int? = null,
    val timeStamp: Long = System.currentTimeMillis()
)

/*
 * Holds one motor profile as an immutable serializable value: a type, enable flags, and speed and
 * power limits.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any field missing from the input.
 */
@Serializable
data class MotorProfile(
    val motorProfileType: MotorProfileType = MotorProfileType.STANDARD,
    val profileEnabled: Boolean = true,
    val maxSpeedEnabled: Boolean = false,
    val maxPowerEnabled: Boolean = false,
    val maxSpeed: Int = 99,
    val maxPower: Int = 50
)

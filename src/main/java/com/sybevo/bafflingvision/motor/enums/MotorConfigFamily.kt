/*
 * Names the two configuration families that MotorType entries each belong to.
 */
package com.sybevo.bafflingvision.motor.enums

enum class MotorConfigFamily {
    BAFANG,
    TSD
}

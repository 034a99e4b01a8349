/*
 * Profile kinds with display names; STANDARD is the only entry.
 */
package com.sybevo.bafflingvision.motor.enums

enum class MotorProfileType(val displayName: String) {
    STANDARD(displayName = "Standard")
}

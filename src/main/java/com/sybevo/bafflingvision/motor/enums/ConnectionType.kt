/*
 * Lists the connection kinds, each with a label for display, and is serializable through
 * kotlinx.serialization.
 */
package com.sybevo.bafflingvision.motor.enums

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionType(
    val displayValue: String
) {
    USB(displayValue = "USB"),
    BLUETOOTH_LE(displayValue = "Bluetooth LE")
}

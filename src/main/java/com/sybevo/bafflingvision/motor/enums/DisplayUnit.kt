/*
 * Serializable choice between metric and imperial units, each with a display name and its speed
 * label.
 */
package com.sybevo.bafflingvision.motor.enums

import kotlinx.serialization.Serializable

@Serializable
enum class DisplayUnit(
    val displayName: String,
    val label: String
) {
    METRIC(displayName = "Metric", label = "km/h"),
    IMPERIAL(displayName = "Imperial", label = "mph")
}

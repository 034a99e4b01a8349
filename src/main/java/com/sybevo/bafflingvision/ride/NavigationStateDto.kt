/*
 * Serializable navigation text snapshot; etaText may be null, and kind defaults to MANEUVER.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.Serializable

@Serializable
data class NavigationStateDto(
    val maneuverText: String,
    val distanceText: String,
    val etaText: String?,
    val kind: String = "MANEUVER"
)

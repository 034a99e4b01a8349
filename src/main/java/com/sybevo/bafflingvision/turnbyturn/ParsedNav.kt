/*
 * MapsNotificationParser's output; NavigationState.from copies it field by field and adds the
 * icon.
 */
package com.sybevo.bafflingvision.turnbyturn

data class ParsedNav(
    val maneuverText: String,
    val distanceText: String,
    val etaText: String?,
    val kind: NavKind,
)

@file:JvmName("NavigationStateKt")

package com.sybevo.bafflingvision.turnbyturn

/**
 * Sample maneuver state with a distance, a maneuver and a separate ETA
 * line. It carries no maneuver icon.
 */
val SAMPLE_NAV_STATE = NavigationState(
    maneuverText = "Turn left onto High St",
    distanceText = "500 m",
    etaText = "12 min · 3.4 km · 14:32",
    kind = NavKind.MANEUVER,
)

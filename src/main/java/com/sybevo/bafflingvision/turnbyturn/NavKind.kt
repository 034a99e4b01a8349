/*
 * Categories that MapsNotificationParser assigns while classifying a navigation notification.
 */
package com.sybevo.bafflingvision.turnbyturn

enum class NavKind { MANEUVER, REROUTING, ARRIVED }

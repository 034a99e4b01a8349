package com.sybevo.bafflingvision.turnbyturn

import android.graphics.Bitmap

data class NavigationState(
    val maneuverText: String,
    val distanceText: String,
    val etaText: String?,
    val kind: NavKind = NavKind.MANEUVER,
) {
    /**
     * The maneuver icon decoded from the Maps notification in
     * [MapsNotificationListenerService]. Attached AFTER construction rather
     * than passed to the primary constructor - the equals/hashCode/toString
     * generated for a NavigationState data class never include it (only the
     * constructor params above are compared), so whether two states are
     * equal doesn't depend on this bitmap's identity.
     */
    var maneuverIcon: Bitmap? = null

    /**
     * The icon is set through apply, so states built from identical text compare equal even when
     * their bitmaps differ.
     */
    companion object {
        /** Builds a [NavigationState] from a parsed notification plus its decoded icon. */
        fun from(parsed: ParsedNav, icon: Bitmap?) = NavigationState(
            maneuverText = parsed.maneuverText,
            distanceText = parsed.distanceText,
            etaText = parsed.etaText,
            kind = parsed.kind,
        ).apply { maneuverIcon = icon }
    }
}

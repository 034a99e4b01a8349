package com.sybevo.bafflingvision.turnbyturn

import android.graphics.Bitmap

/**
 * Pure routing step: decides whether a posted/removed notification is
 * Maps navigation data worth forwarding to the repository.
 *
 * The maneuver icon is decoded by the service, which has the Context
 * needed to resolve the notification's Icon, and is passed in here as a
 * plain nullable Bitmap.
 */
class MapsNotificationProcessor(private val repository: NavigationRepository) {
    fun process(
        packageName: String,
        title: String?,
        text: String?,
        subText: String?,
        icon: Bitmap?,
    ) {
        // Other packages are dropped before parsing. If title and text are both blank there is no
        // update, so the previous state stays until it expires or is cleared.
        if (packageName != MAPS_PACKAGE) return
        val parsed = MapsNotificationParser.parse(title, text, subText) ?: return
        repository.update(NavigationState.from(parsed, icon))
    }

    fun onRemoved(packageName: String) {
        if (packageName == MAPS_PACKAGE) repository.clear()
    }

    companion object {
        const val MAPS_PACKAGE = "com.google.android.apps.maps"
    }
}

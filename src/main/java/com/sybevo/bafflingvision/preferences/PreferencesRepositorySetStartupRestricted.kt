/*
 * Writes the startup restricted flag as a Boolean into caller-supplied mutable preferences.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStartupRestricted(preferences: MutablePreferences, restricted: Boolean) {
    preferences[PreferencesRepository.STARTUP_RESTRICTED] = restricted
}

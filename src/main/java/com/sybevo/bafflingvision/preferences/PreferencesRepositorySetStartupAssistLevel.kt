/*
 * Writes the startup assist level into caller-supplied mutable preferences, replacing any earlier
 * value.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStartupAssistLevel(preferences: MutablePreferences, level: Int) {
    preferences[PreferencesRepository.ASSIST_LEVEL_STARTUP] = level
}

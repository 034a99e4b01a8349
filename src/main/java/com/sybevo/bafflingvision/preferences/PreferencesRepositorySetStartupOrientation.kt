/*
 * Saves the startup orientation as its enum name, so renaming a constant changes the stored text.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStartupOrientation(preferences: MutablePreferences, orientation: StartupOrientation) {
    preferences[PreferencesRepository.STARTUP_ORIENTATION] = orientation.name
}

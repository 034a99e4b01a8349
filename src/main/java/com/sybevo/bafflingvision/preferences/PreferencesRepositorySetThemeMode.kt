/*
 * Saves the theme mode as its enum constant name string in the mutable preferences.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setThemeMode(preferences: MutablePreferences, themeMode: ThemeMode) {
    preferences[PreferencesRepository.THEME_MODE] = themeMode.name
}

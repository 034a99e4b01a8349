/*
 * Writes the eco max speed Int under ECO_MAX_SPEED as given, with no range check.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

private class SetEcoMaxSpeedEdit(
    private val speed: Int,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesRepository.ECO_MAX_SPEED] = speed
    }
}

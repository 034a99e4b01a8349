/*
 * Writes the saved distance Double into caller-supplied mutable preferences, replacing any earlier
 * value.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSavedDistance(preferences: MutablePreferences, distance: Double) {
    preferences[PreferencesRepository.SAVED_DISTANCE] = distance
}

/*
 * Writes the wheel size Double into caller-supplied mutable preferences, replacing any earlier
 * value.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWheelSize(preferences: MutablePreferences, wheelSize: Double) {
    preferences[PreferencesRepository.WHEEL_SIZE] = wheelSize
}

/*
 * Saves the startup motor profile as its MotorProfileType constant name, so the stored string
 * follows enum naming.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.sybevo.bafflingvision.motor.enums.MotorProfileType

internal fun setStartupProfile(preferences: MutablePreferences, profile: MotorProfileType) {
    preferences[PreferencesRepository.STARTUP_PROFILE] = profile.name
}

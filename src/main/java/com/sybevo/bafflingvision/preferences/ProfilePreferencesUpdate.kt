/*
 * Writes one motor profile into a mutable preferences snapshot. Keys are built from the profile
 * type's enum name, so each MotorProfileType gets its own five entries, such as max_speed_<name>.
 * Construct it with the type and profile, then call update on the MutablePreferences being edited.
 * Values already stored under those keys are overwritten.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.MotorProfileType

class ProfilePreferencesUpdate(
    private val profileType: MotorProfileType,
    private val profile: MotorProfile,
) {
    fun update(preferences: MutablePreferences) {
        // Key names depend on the enum constant name, so renaming a MotorProfileType constant
        // leaves previously saved values unread.
        val profileEnabledKey = booleanPreferencesKey("profile_enabled_${profileType.name}")
        val speedEnabledKey = booleanPreferencesKey("max_speed_enabled_${profileType.name}")
        val powerEnabledKey = booleanPreferencesKey("max_power_enabled_${profileType.name}")
        val maxSpeedKey = intPreferencesKey("max_speed_${profileType.name}")
        val maxPowerKey = intPreferencesKey("max_power_${profileType.name}")

        preferences[maxSpeedKey] = profile.maxSpeed
        preferences[maxPowerKey] = profile.maxPower
        preferences[speedEnabledKey] = profile.maxSpeedEnabled
        preferences[powerEnabledKey] = profile.maxPowerEnabled
        preferences[profileEnabledKey] = profile.profileEnabled
    }
}

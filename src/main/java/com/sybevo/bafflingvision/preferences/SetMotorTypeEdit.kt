/*
 * Stores a motor type in MutablePreferences under MOTOR_TYPE by its enum constant name, so
 * renaming a constant changes the stored text.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.sybevo.bafflingvision.motor.enums.MotorType

private class SetMotorTypeEdit(
    private val motorType: MotorType,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesRepository.MOTOR_TYPE] = motorType.name
    }
}

/*
 * Turns a MotorConfig into a JSON string with the repository's motorConfigJson and stores it under
 * a key the caller passes in. One edit class can therefore fill any String preference key.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.sybevo.bafflingvision.motor.config.MotorConfig

private class SetMotorConfigEdit(
    private val key: Preferences.Key<String>,
    private val repository: PreferencesRepository,
    private val config: MotorConfig,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[key] =
            repository.motorConfigJson.encodeToString(MotorConfig.serializer(), config)
    }
}

/*
 * Stores a connection type in MutablePreferences under CONNECTION_TYPE by its enum constant name,
 * so renaming a constant changes the stored text.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.sybevo.bafflingvision.motor.enums.ConnectionType

private class SetConnectionTypeEdit(
    private val connectionType: ConnectionType,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesRepository.CONNECTION_TYPE] = connectionType.name
    }
}

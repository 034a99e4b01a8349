/*
 * Saves or clears the HR device address and name in MutablePreferences, one field at a time, so
 * one key can be set while the other is removed.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

private class SetHrDeviceEdit(
    private val address: String?,
    private val name: String?,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        // A null address removes the key, so no older address is left behind.
        if (address != null) {
            preferences[PreferencesRepository.HR_DEVICE_ADDRESS] = address
        } else {
            preferences.remove(PreferencesRepository.HR_DEVICE_ADDRESS)
        }
        if (name != null) {
            preferences[PreferencesRepository.HR_DEVICE_NAME] = name
        } else {
            preferences.remove(PreferencesRepository.HR_DEVICE_NAME)
        }
    }
}

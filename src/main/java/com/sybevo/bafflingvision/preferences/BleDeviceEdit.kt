/*
 * Saves or clears the stored BLE device address and name.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.bleDeviceEdit(address: String?, name: String?) {
    // Null removes that key, and address and name are set or cleared independently.
    if (address != null) set(PreferencesRepository.BLE_DEVICE_ADDRESS, address)
    else remove(PreferencesRepository.BLE_DEVICE_ADDRESS)
    if (name != null) set(PreferencesRepository.BLE_DEVICE_NAME, name)
    else remove(PreferencesRepository.BLE_DEVICE_NAME)
}

/*
 * Stores the given integer voltage under the battery voltage key.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.batteryVoltageEdit(volts: Int) = set(PreferencesRepository.BATTERY_VOLTAGE, volts)

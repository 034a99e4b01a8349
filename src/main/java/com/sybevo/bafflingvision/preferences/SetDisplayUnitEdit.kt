/*
 * Stores a display unit in MutablePreferences under DISPLAY_UNIT by its enum constant name, so
 * renaming a constant changes the stored text.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.sybevo.bafflingvision.motor.enums.DisplayUnit

private class SetDisplayUnitEdit(
    private val displayUnit: DisplayUnit,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesRepository.DISPLAY_UNIT] = displayUnit.name
    }
}

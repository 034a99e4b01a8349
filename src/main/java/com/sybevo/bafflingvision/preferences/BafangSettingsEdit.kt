/*
 * Writes a BafangSettings value into preferences as three enum-name strings.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.sybevo.bafflingvision.bafang.BafangSettings

/**
 * Each enum is stored by its name, so renaming a constant changes the stored value.
 */
fun MutablePreferences.bafangSettingsEdit(settings: BafangSettings) {
    set(PreferencesRepository.BAFANG_ASSIST_LEVELS, settings.assistLevels.name)
    set(PreferencesRepository.BAFANG_FIRMWARE, settings.firmwareVariant.name)
    set(PreferencesRepository.BAFANG_RANGE_FIELD, settings.rangeFieldContent.name)
}

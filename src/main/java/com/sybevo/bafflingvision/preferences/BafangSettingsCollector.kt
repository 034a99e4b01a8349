/*
 * Turns each stored Preferences snapshot into a BafangSettings value and emits it to the wrapped
 * collector. For every snapshot, the three stored values are matched against each enum's entries
 * through the repository's getEntry. Any lookup that gives null falls back to a fixed default:
 * FIVE assist levels, BBS_FW firmware, NONE range field. The downstream collector therefore always
 * gets a complete settings object.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.bafang.BafangSettings.AssistLevels
import com.sybevo.bafflingvision.bafang.BafangSettings.FirmwareVariant
import com.sybevo.bafflingvision.bafang.BafangSettings.RangeFieldContent
import kotlinx.coroutines.flow.FlowCollector

class BafangSettingsCollector(
    private val collector: FlowCollector<BafangSettings>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emit suspends until the downstream collector has handled the value, so a slow consumer
        // holds back the next snapshot.
        collector.emit(
            BafangSettings(
                assistLevels = repository.getEntry(
                    AssistLevels.entries,
                    value[PreferencesRepository.BAFANG_ASSIST_LEVELS],
                ) ?: AssistLevels.FIVE,
                firmwareVariant =
                    repository.getEntry(
                        FirmwareVariant.entries,
                        value[PreferencesRepository.BAFANG_FIRMWARE],
                    ) ?: FirmwareVariant.BBS_FW,
                rangeFieldContent =
                    repository.getEntry(
                        RangeFieldContent.entries,
                        value[PreferencesRepository.BAFANG_RANGE_FIELD],
                    ) ?: RangeFieldContent.NONE,
            ),
        )
    }

}

/*
 * Adapts a Preferences flow into a BafangSettings flow. Each collect call subscribes to the source
 * anew and converts every snapshot through BafangSettingsCollector.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import com.sybevo.bafflingvision.bafang.BafangSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BafangSettingsFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<BafangSettings> {
    override suspend fun collect(collector: FlowCollector<BafangSettings>) {
        source.collect(BafangSettingsCollector(collector, repository))
    }
}

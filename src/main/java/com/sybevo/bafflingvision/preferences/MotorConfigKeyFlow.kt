/*
 * Maps each Preferences snapshot to the string at one key, emitting null when that key is unset.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MotorConfigKeyFlow(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeated values are emitted again, not filtered.
        source.collect { prefs -> collector.emit(prefs[key]) }
    }
}

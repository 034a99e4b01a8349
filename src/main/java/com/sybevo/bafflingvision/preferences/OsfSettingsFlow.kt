/*
 * Each collect subscribes to the source and passes every snapshot to a TsdOsfSettingsCollector,
 * which wraps the caller's collector and the repository.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow adapter that maps [Preferences] to [TsdOsfSettings].
 */
class OsfSettingsFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<TsdOsfSettings> {
    override suspend fun collect(collector: FlowCollector<TsdOsfSettings>) {
        // A new wrapper is built per collection, so separate collectors share only the repository.
        source.collect(TsdOsfSettingsCollector(collector, repository))
    }
}

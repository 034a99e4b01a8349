/*
 * Exposes preferences snapshots as a Flow of UserPreferences, converting them only when collected.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        // Each collect starts a fresh upstream collection with a new converter.
        source.collect(UserPreferencesCollector(collector, repository))
    }
}

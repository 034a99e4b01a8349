/*
 * Wraps a preferences flow so that collecting it goes through NonEmptyProfilesCollector, and
 * downstream never sees preferences whose profiles are empty.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyProfilesFlow(private val upstream: Flow<UserPreferences>) : Flow<UserPreferences> {

    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        upstream.collect(NonEmptyProfilesCollector(collector))
    }
}

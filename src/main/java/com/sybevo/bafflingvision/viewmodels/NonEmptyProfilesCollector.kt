/*
 * Filters preferences before handing them on, so a value reaches the wrapped collector only if its
 * profiles collection has at least one entry.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyProfilesCollector(private val collector: FlowCollector<UserPreferences>) : FlowCollector<UserPreferences> {

    override suspend fun emit(value: UserPreferences) {
        // Preferences without any profiles are dropped
        if (value.profiles.isNotEmpty()) {
            collector.emit(value)
        }
    }
}

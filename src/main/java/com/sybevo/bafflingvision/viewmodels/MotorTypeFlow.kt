/*
 * Turns a preferences flow into motor types: each collect collects the upstream through a
 * MotorTypeCollector, which forwards every value's motorType.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MotorTypeFlow(private val upstream: Flow<UserPreferences>) : Flow<MotorType> {

    override suspend fun collect(collector: FlowCollector<MotorType>) {
        upstream.collect(MotorTypeCollector(collector))
    }
}

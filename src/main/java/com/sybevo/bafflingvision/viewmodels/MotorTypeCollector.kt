/*
 * Adapts a MotorType collector so it can take UserPreferences, and passes on only the motorType of
 * each preferences value.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class MotorTypeCollector(private val collector: FlowCollector<MotorType>) : FlowCollector<UserPreferences> {

    override suspend fun emit(value: UserPreferences) {
        collector.emit(value.motorType)
    }
}

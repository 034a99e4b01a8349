/*
 * Passes the motorType of each UserPreferences emission to the wrapped collector; repeated types
 * are forwarded too, since nothing here filters duplicates.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class MotorTypeForwardingCollector(private val collector: FlowCollector<MotorType>) : FlowCollector<UserPreferences> {

    override suspend fun emit(value: UserPreferences) {
        collector.emit(value.motorType)
    }
}

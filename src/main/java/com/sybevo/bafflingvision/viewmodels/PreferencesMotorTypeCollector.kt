/*
 * Casts each received value to UserPreferences and passes only its motorType downstream; a value
 * of any other type fails the cast at runtime.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

class PreferencesMotorTypeCollector<T>(private val downstream: FlowCollector<MotorType>): FlowCollector<T> {
   override suspend fun emit(value: T) {
      return downstream.emit((value as UserPreferences).motorType)
   }
}

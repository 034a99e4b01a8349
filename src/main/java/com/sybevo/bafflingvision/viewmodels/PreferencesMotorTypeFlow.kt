/*
 * Turns a UserPreferences flow into a MotorType flow: each collect runs upstream through a
 * PreferencesMotorTypeCollector around the downstream collector, so every preference emission
 * yields one motor type.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.UserPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesMotorTypeFlow(private val upstream: Flow<UserPreferences>): Flow<MotorType> {
   override suspend fun collect(collector: FlowCollector<MotorType>) {
      return upstream.collect(PreferencesMotorTypeCollector(collector))
   }
}

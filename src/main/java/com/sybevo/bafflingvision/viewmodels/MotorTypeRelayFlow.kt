/*
 * Wraps a MotorType flow and re-emits every upstream value to the collector unchanged and in
 * order, suspending on each emit.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MotorTypeRelayFlow(private val upstream: Flow<MotorType>): Flow<MotorType> {
   override suspend fun collect(collector: FlowCollector<MotorType>) {
      return upstream.collect {
         collector.emit(it)
      }
   }
}

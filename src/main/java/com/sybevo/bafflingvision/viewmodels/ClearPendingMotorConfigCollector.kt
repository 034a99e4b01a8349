/*
 * Clears the view model's pending motor config on every MotorType emission, whichever motor type
 * arrived.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.enums.MotorType

import kotlinx.coroutines.flow.FlowCollector

internal class ClearPendingMotorConfigCollector(private val viewModel: PreferencesViewModel) : FlowCollector<MotorType> {

    override suspend fun emit(value: MotorType) {
        viewModel.pendingMotorConfig.value = null
    }
}

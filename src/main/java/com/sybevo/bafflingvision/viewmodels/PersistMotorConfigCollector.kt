/*
 * Calls the view model's persistMotorConfig once for each MotorConfig it receives, in the order
 * the configs are emitted.
 */
package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.config.MotorConfig

import kotlinx.coroutines.flow.FlowCollector

internal class PersistMotorConfigCollector(
    private val viewModel: PreferencesViewModel
) : FlowCollector<MotorConfig> {

    override suspend fun emit(value: MotorConfig) {
        viewModel.persistMotorConfig(value)
    }
}

package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.enums.MotorType

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Re-emits each MotorConfig? from the repository's config flow for the given motor type into this
 * collector, and suspends until that flow completes.
 */
internal suspend fun FlowCollector<MotorConfig?>.emitMotorConfig(viewModel: PreferencesViewModel, motorType: MotorType) {
    emitAll(
        viewModel
            .preferencesRepository
            .motorConfig(motorType)
    )
}

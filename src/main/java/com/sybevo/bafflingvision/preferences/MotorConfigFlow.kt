/*
 * Maps each stored motor-config JSON string from the source flow to a MotorConfig, decoding it
 * with the repository's Json instance, so collectors get one config per upstream emission.
 */
package com.sybevo.bafflingvision.preferences

import android.util.Log
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.defaultMotorConfig
import com.sybevo.bafflingvision.motor.enums.MotorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MotorConfigFlow(
    private val source: Flow<String?>,
    private val motorType: MotorType,
    private val repository: PreferencesRepository,
) : Flow<MotorConfig> {
    /**
     * Each collect call subscribes to source anew.
     */
    override suspend fun collect(collector: FlowCollector<MotorConfig>) {
        source.collect { json ->
            // Missing or undecodable stored config falls back to the motor type's defaults
            val config = json?.let {
                // runCatching turns a decode exception into a logged error and a null, so the
                // elvis falls through to defaults.
                runCatching { repository.motorConfigJson.decodeFromString(MotorConfig.serializer(), it) }
                    .onFailure { Log.e(PreferencesRepository.TAG, "Failed to decode $motorType motor config; using defaults", it) }
                    .getOrNull()
            } ?: defaultMotorConfig(motorType)
            collector.emit(config)
        }
    }
}

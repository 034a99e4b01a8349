/*
 * Passes the motor repository's state to the UI and forwards control commands to it, while
 * tracking controller config reads and writes in its own sync state. Reads and writes first set
 * Reading or Writing, run in viewModelScope, and then replace that state with the result's sync
 * state. A request made while another is running is dropped. clearConfigSyncStatus returns the
 * state to Idle.
 */
package com.sybevo.bafflingvision.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybevo.bafflingvision.motor.MotorRepository
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigSyncState
import com.sybevo.bafflingvision.motor.config.toSyncState
import com.sybevo.bafflingvision.state.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MotorViewModel(private val motor: MotorRepository) : ViewModel() {

    val motorState: StateFlow<UiState> = motor.motorState

    private val _configSync = MutableStateFlow<MotorConfigSyncState>(MotorConfigSyncState.Idle)
    val configSync: StateFlow<MotorConfigSyncState> = _configSync.asStateFlow()

    // A read or write is still running; new sync requests are ignored until it finishes.
    private fun configSyncInProgress(): Boolean =
        _configSync.value == MotorConfigSyncState.Reading ||
            _configSync.value == MotorConfigSyncState.Writing

    fun startMonitoring() {
        motor.startMonitoring()
    }

    fun connect() {
        motor.connect()
    }

    fun disconnect() {
        // Monitoring is stopped before the link is dropped, so this undoes both startMonitoring
        // and connect.
        motor.stopMonitoring()
        motor.disconnect()
    }

    fun setWalkMode(enable: Boolean) {
        motor.walkMode = enable
    }

    fun setRestrictedMode(enable: Boolean) {
        motor.restrictedMode = enable
    }

    fun lights(enable: Boolean) {
        motor.lights = enable
    }

    fun setAssistLevel(assistLevel: Int) {
        motor.assistLevel = assistLevel
    }

    fun readConfigFromController(onConfig: (MotorConfig) -> Unit = {}) {
        if (configSyncInProgress()) return
        // The state is set before launching, so a second call made straight after is already
        // rejected by the guard.
        _configSync.value = MotorConfigSyncState.Reading
        viewModelScope.launch {
            val result = motor.readMotorConfig()
            if (result is MotorConfigReadResult.Success) {
                // The callback runs only on success, before the sync state leaves Reading.
                onConfig(result.config)
            }
            _configSync.value = result.toSyncState()
        }
    }

    fun writeConfigToController(config: MotorConfig) {
        if (configSyncInProgress()) return
        _configSync.value = MotorConfigSyncState.Writing
        viewModelScope.launch {
            val result = motor.writeMotorConfig(config)
            _configSync.value = result.toSyncState()
        }
    }

    /**
     * This can overwrite Reading or Writing while a job runs; that job still sets its own result
     * when it finishes.
     */
    fun clearConfigSyncStatus() {
        _configSync.value = MotorConfigSyncState.Idle
    }
}

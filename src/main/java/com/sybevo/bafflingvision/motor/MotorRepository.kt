/*
 * Keeps motor UI state and control settings, forwarding to a MotorServiceHandle while one is
 * connected and holding control writes in pending fields while none is. onServiceConnected stores
 * the handle, pushes and clears pending controls, then collects the service's state through
 * MotorStatistics into motorState. onServiceDisconnected asks the service to disconnect, stops
 * that collection, drops the handle and publishes Disconnected. Config reads and writes return an
 * Error result instead of throwing when no service is set.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.state.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Repository for motor state.
 *
 * Bridges to the motor service via the MotorServiceHandle interface and keeps control changes made
 * before the service connects, replaying them once it does.
 */
class MotorRepository(
    private val scope: CoroutineScope,
    private val userPreferences: Flow<UserPreferences>,
    private val rideDataRecorder: RideDataRecorder,
) {
    /**
     * One instance serves every connection, and each connected service's state flow is routed
     * through its motorUiFlow before it reaches motorState.
     */
    private val motorStatistics = MotorStatistics(
        preferencesFlow = userPreferences,
        lifetimeBaselineFlow = rideDataRecorder.lifetimeBaselineKm,
        scope = scope,
        onTotalDistance = rideDataRecorder::onTotalDistance,
        onPersistClockReset = rideDataRecorder::resetPersistClock,
    )

    private var motorService: MotorServiceHandle? = null
    private var serviceCollectionJob: Job? = null

    // Pending intent state — set here before the service connects, replayed on connection.
    private var pendingWalkMode: Boolean? = null
    private var pendingRestrictedMode: Boolean? = null
    private var pendingLights: Boolean? = null
    private var pendingAssistLevel: Int? = null

    /**
     * Starts as ServiceNotStarted and becomes Disconnected only in onServiceDisconnected, so these
     * two values tell never-connected apart from lost.
     */
    private val _motorState = MutableStateFlow<UiState>(UiState.ServiceNotStarted)
    val motorState: StateFlow<UiState> = _motorState.asStateFlow()

    /** Flushes the ride data recorder. */
    suspend fun flushStatistics() = rideDataRecorder.flush()

    fun onServiceConnected(service: MotorServiceHandle) {
        motorService = service
        // Runs synchronously, so the service has the buffered settings before state collection is
        // launched.
        replayPendingControls(service)
        // Cancelling the earlier collector keeps a repeated connect from leaving two coroutines
        // emitting into motorState.
        serviceCollectionJob?.cancel()
        serviceCollectionJob = scope.launch {
            motorStatistics.motorUiFlow(service.motorState).collect { state ->
                _motorState.emit(state)
            }
        }
    }

    fun onServiceDisconnected() {
        // Must run before motorService is cleared, because disconnect() reaches the service only
        // through that field.
        disconnect()
        serviceCollectionJob?.cancel()
        serviceCollectionJob = null
        motorService = null
        _motorState.value = UiState.Disconnected
    }

    private fun replayPendingControls(service: MotorServiceHandle) {
        pendingWalkMode?.let { service.walkMode = it }
        pendingRestrictedMode?.let { service.restrictedMode = it }
        pendingLights?.let { service.lights = it }
        pendingAssistLevel?.let { service.assistLevel = it }
        // Clearing after the replay stops a later reconnection from reapplying these values; e.g.
        // lights set to true while disconnected is sent once, then pendingLights is null again.
        pendingWalkMode = null
        pendingRestrictedMode = null
        pendingLights = null
        pendingAssistLevel = null
    }

    /**
     * Reads prefer the live service, then a pending value, then false; after a disconnect the
     * pending fields are empty, so this reads false until set again.
     */
    var walkMode: Boolean
        get() = motorService?.walkMode ?: pendingWalkMode ?: false
        set(value) {
            val svc = motorService
            // With no service the write is only remembered, and the last write before connection
            // wins because each call overwrites the pending value.
            if (svc != null) svc.walkMode = value else pendingWalkMode = value
        }

    var restrictedMode: Boolean
        get() = motorService?.restrictedMode ?: pendingRestrictedMode ?: false
        set(value) {
            val svc = motorService
            if (svc != null) svc.restrictedMode = value else pendingRestrictedMode = value
        }

    var lights: Boolean
        get() = motorService?.lights ?: pendingLights ?: false
        set(value) {
            val svc = motorService
            if (svc != null) svc.lights = value else pendingLights = value
        }

    /**
     * Uses the same fallback as the flags, giving 0 when there is neither a service nor a pending
     * level.
     */
    var assistLevel: Int
        get() = motorService?.assistLevel ?: pendingAssistLevel ?: 0
        set(value) {
            val svc = motorService
            if (svc != null) svc.assistLevel = value else pendingAssistLevel = value
        }

    /**
     * These calls do nothing when no service is connected and are not queued like the control
     * properties.
     */
    fun disconnect() { motorService?.disconnect() }
    fun connect() { motorService?.connect() }
    fun startMonitoring() { motorService?.startMonitoring() }
    fun stopMonitoring() { motorService?.stopMonitoring() }
    suspend fun readMotorConfig(): MotorConfigReadResult =
        motorService?.readMotorConfig() ?: MotorConfigReadResult.Error("Motor service not connected")

    suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult =
        motorService?.writeMotorConfig(config) ?: MotorConfigWriteResult.Error("Motor service not connected")
}

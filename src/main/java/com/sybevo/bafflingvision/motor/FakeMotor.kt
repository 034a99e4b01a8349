/*
 * Simulates a motor controller without any hardware. `connect` emits `Connecting` and then, after
 * half a second, `Ready`. `startMonitoring` launches a loop in the supplied scope that emits a
 * `MotorData` update about every 100 ms, built from phase-shifted sine waves, and `stopMonitoring`
 * cancels that loop. The assist, walk and restricted settings are read on every tick, so a change
 * appears in the next update.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.state.UiState
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FakeMotor(private val scope: CoroutineScope) : MotorCommunicationInterface {
    /**
     * With default settings (no replay, no buffer), states emitted while nothing is collecting are
     * dropped.
     */
    private val _motorState = MutableSharedFlow<UiState>()
    override val motorState: SharedFlow<UiState> = _motorState.asSharedFlow()
    private var job: Job? = null

    override var assistLevel: Int = 1
    override var lights: Boolean = false
    override var walkMode: Boolean = false
    override var restrictedMode: Boolean = false

    override fun connect() {
        scope.launch {
            _motorState.emit(UiState.Connecting())
            kotlinx.coroutines.delay(500)
            _motorState.emit(UiState.Ready)
        }
    }

    override fun disconnect() {
        stopMonitoring()
        scope.launch {
            _motorState.emit(UiState.Disconnected)
        }
    }

    override fun startMonitoring() {
        // Keeps a second call from starting a parallel emitting loop.
        if (job?.isActive == true) return
        job = scope.launch {
            var i = 0.0
            while (isActive) {
                // Speed stays within 5 to 25, so the clamp never applies and `isMotorActive` is
                // always true; cadence stays within 5 to 35 and current within 2 to 8, e.g. at i =
                // 0 these are 15.0, about 32.6 and about 7.7.
                val speed = 15.0 + 10.0 * sin(i)
                val cadence = 20.0 + 15.0 * sin(i + 1.0)
                val current = 5.0 + 3.0 * sin(i + 2.0)
                
                _motorState.emit(
                    UiState.MotorData(
                        MotorUpdateData(
                            speed = speed.coerceAtLeast(0.0),
                            torque = cadence.toInt().coerceAtLeast(0),
                            amps = current.coerceAtLeast(0.0),
                            assistLevel = assistLevel,
                            isControllerAwake = true,
                            isMotorActive = speed > 0,
                            isWalkModeActive = walkMode,
                            isEcoMode = restrictedMode,
                            battery = 80,
                            timeStamp = System.currentTimeMillis(),
                        )
                    )
                )
                // One full sine period (2π) takes about 63 ticks, roughly 6.3 seconds.
                i += 0.1
                kotlinx.coroutines.delay(100)
            }
        }
    }

    override fun stopMonitoring() {
        job?.cancel()
        // Clearing the job lets `startMonitoring` launch a new loop afterwards.
        job = null
    }
}

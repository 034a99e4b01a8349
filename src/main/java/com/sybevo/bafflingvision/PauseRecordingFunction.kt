/*
 * Zero-argument callback that calls the ride recorder's pauseRecording on each invocation.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.ride.RideDataRecorder

internal class PauseRecordingFunction(
    private val recorder: RideDataRecorder,
) : () -> Unit {

    override fun invoke() {
        recorder.pauseRecording()
    }
}

/*
 * Zero-argument callback that calls the ride recorder's startRecording on each invocation.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.ride.RideDataRecorder

internal class StartRecordingFunction(
    private val recorder: RideDataRecorder,
) : () -> Unit {

    override fun invoke() {
        recorder.startRecording()
    }
}

/*
 * Drives a RideDataRecorder through idle, recording, paused, resumed and stopped states, feeding
 * motor samples in each state, then reads the single gzip-compressed JSON-lines ride file it
 * leaves. The recorder gets default preferences and an Unconfined scope, so the coroutines it
 * launches start at once on the test thread. The test checks the header, that only samples taken
 * while recording were stored, and the footer's count and reason.
 */
package com.sybevo.bafflingvision.ride

import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.UiState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Test

class RideDataRecorderTest {
    @Test
    fun startPauseResumeStopWritesHeaderSamplesAndFooter() {
        val dir = Files.createTempDirectory("rides").toFile()
        // persistDistance does nothing here; ridesDir is the temporary directory, so the test can
        // list exactly what the recorder wrote.
        val recorder = RideDataRecorder(
            flowOf(UserPreferences()), CoroutineScope(Dispatchers.Unconfined),
            persistDistance = {}, ridesDir = dir, appVersion = "test",
        )
        // Each sample sets only the speed, so the speeds read back show which samples were kept.
        fun sample(speed: Double) = recorder.onMotorUiState(UiState.UiData(MotorUiState(speed = speed)))

        sample(1.0) // Idle: not recorded
        recorder.startRecording()
        assertEquals(RideRecordingState.Recording, recorder.recordingState.value)
        sample(21.5)
        recorder.pauseRecording()
        assertEquals(RideRecordingState.Paused, recorder.recordingState.value)
        sample(2.0) // Paused: not recorded
        // Calling startRecording while paused resumes into the same file, as the single file
        // listed below shows.
        recorder.startRecording()
        sample(23.0)
        recorder.stopRecording()
        assertEquals(RideRecordingState.Idle, recorder.recordingState.value)

        val file = dir.listFiles()!!.single()
        // The name is "ride-", eight digits, a dash, six digits, then ".jsonl.gz"; the lambda puts
        // the actual name in the failure message.
        assert(file.name.matches(Regex("ride-\\d{8}-\\d{6}\\.jsonl\\.gz"))) { file.name }
        val lines = file.readRideLogLines().toList()
        val header = lines.first() as RideLogLine.Header
        assertEquals("test", header.appVersion)
        // Only 21.5 and 23.0 were sent while recording; 1.0 came while idle and 2.0 while paused.
        assertEquals(listOf(21.5, 23.0), lines.filterIsInstance<RideLogLine.Sample>().map { it.motor.speed })
        val footer = lines.last() as RideLogLine.Footer
        assertEquals(2, footer.sampleCount)
        assertEquals("stop", footer.reason)
        File(dir.path).deleteRecursively()
    }
}

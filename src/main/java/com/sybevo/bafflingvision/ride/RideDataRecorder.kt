package com.sybevo.bafflingvision.ride

import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.UiState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives two jobs: rate-limited persisting of lifetime distance, and ride session files moving
 * through Idle to Recording, then Recording and Paused in either direction, and back to Idle.
 */
class RideDataRecorder(
    preferencesFlow: Flow<UserPreferences>,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val persistDistance: suspend (Double) -> Unit,
    private val ridesDir: File? = null,
    private val appVersion: String = "unknown",
) {

    private val _lifetimeBaselineKm = MutableStateFlow<Double?>(null)
    val lifetimeBaselineKm: StateFlow<Double?> = _lifetimeBaselineKm.asStateFlow()
    private val _recordingState = MutableStateFlow(RideRecordingState.Idle)
    val recordingState: StateFlow<RideRecordingState> = _recordingState.asStateFlow()

    /**
     * Written by the preference collector coroutine and read by callers on other threads, so it is
     * volatile.
     */
    @Volatile private var baselineSeeded: Boolean = false
    private var lastPersistTime: Long = 0L

    private var sessionWriter: RideSessionWriter? = null
    private var sampleCount: Int = 0
    private var samplesSinceFlush: Int = 0
    private var activeFileName: String? = null
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside startRecording, under lock.
     * Locale.US keeps the digits ASCII, and the zero-padded pattern makes file names sort by start
     * time.
     */
    private val fileTime = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    // Motor type label from the latest preferences; used as the session-header label.
    @Volatile private var latestMotorTypeLabel: String = "unknown"

    // Latest auxiliary snapshot; folded into each recorded sample.
    @Volatile private var latestAuxiliary: AuxiliaryUiState = AuxiliaryUiState()

    init {
        scope.launch {
            preferencesFlow.collect { prefs ->
                latestMotorTypeLabel = prefs.motorType.displayValue
                // Only the first emission seeds. Later emissions, such as those caused by
                // persistDistance saving a new value, never move the baseline.
                if (!baselineSeeded) {
                    _lifetimeBaselineKm.value = prefs.savedDistance
                    // Seed so a checkpoint before any ride event doesn't regress the
                    // persisted lifetime to 0.0 via the default 0.
                    lastTotalDistanceKm = prefs.savedDistance
                    baselineSeeded = true
                }
            }
        }
    }

    /**
     * Arms the [PERSIST_INTERVAL] rate-limiter so the next distance update is not
     * persisted immediately. Without this, [lastPersistTime] defaults to 0L and
     * `now - 0L >= PERSIST_INTERVAL` is true → instant rewrite.
     */
    fun resetPersistClock() {
        lastPersistTime = clock()
    }

    // Latest total distance; seeded from the saved distance so a persist before the
    // first onTotalDistance call doesn't write 0.
    @Volatile internal var lastTotalDistanceKm: Double = 0.0

    /**
     * Records the latest total distance and persists it at most once per
     * [PERSIST_INTERVAL].
     *
     * Guarded by [baselineSeeded]: the preference-seed collect and this call are
     * concurrent — calls that slip in before the first preference emission return
     * without persisting, so a stale `totalDistanceKm` never overwrites the real
     * saved lifetime.
     */
    fun onTotalDistance(totalDistanceKm: Double) {
        // Stored even before seeding, but the first preference emission then overwrites it with
        // the saved distance.
        lastTotalDistanceKm = totalDistanceKm
        if (!baselineSeeded) return
        val now = clock()
        // Example: after a persist at 5_000 ms, a call at 12_000 is skipped because 7_000 is under
        // 10_000, and a call at 15_000 persists.
        if (now - lastPersistTime >= PERSIST_INTERVAL) {
            scope.launch { persistDistance(totalDistanceKm) }
            // Set when the persist is launched, not when it completes, so a failed persist is not
            // retried until the interval passes again.
            lastPersistTime = now
        }
    }

    /** Updates the latest auxiliary snapshot for folding into the next recorded sample. */
    fun onAuxiliaryUiState(state: AuxiliaryUiState) {
        latestAuxiliary = state
    }

    /**
     * Builds a [RideLogLine.Sample] from the incoming motor UI state + latest auxiliary
     * snapshot and writes it to the active session file. No-op when not recording.
     * The write itself is dispatched to [scope] to stay off the caller's stack.
     */
    fun onMotorUiState(state: UiState) {
        if (_recordingState.value != RideRecordingState.Recording) return
        val data = state as? UiState.UiData ?: return
        // The timestamp is the arrival time of the state, not the time it is written.
        val t = clock()
        // Built before launching so it captures the auxiliary snapshot current at this call.
        val sample = RideLogLine.Sample(
            recordedAtEpochMs = t,
            motor = data.motorUiState.toDto(),
            auxiliary = latestAuxiliary.toDto(),
        )
        scope.launch {
            synchronized(lock) {
                // Guard against a concurrent stopRecording: re-check inside the lock.
                if (_recordingState.value != RideRecordingState.Recording) return@launch
                val writer = sessionWriter ?: return@launch
                writer.writeLine(sample)
                sampleCount++
                samplesSinceFlush++
                if (samplesSinceFlush >= FLUSH_EVERY_SAMPLES) {
                    writer.flush()
                    samplesSinceFlush = 0
                }
            }
        }
    }

    /**
     * Opens a new JSONL.gz session file and writes the header, or resumes a paused
     * session. If already Recording, no-op.
     */
    fun startRecording(): Unit = synchronized(lock) {
        when (_recordingState.value) {
            // Paused -> Recording resume path: writer already open; just flip the flag.
            RideRecordingState.Paused -> {
                _recordingState.value = RideRecordingState.Recording
                return
            }
            // Already recording: no-op (no duplicate session created).
            RideRecordingState.Recording -> return
            RideRecordingState.Idle -> Unit // fall through: open a fresh session
        }
        // Without a rides directory, recording never starts and the state stays Idle.
        val dir = ridesDir ?: return
        dir.mkdirs()
        val fileName = "ride-${fileTime.format(Date(clock()))}.jsonl.gz"
        val newWriter = try {
            RideSessionWriter(File(dir, fileName))
        } catch (e: Exception) {
            // Writer could not be created; keep Idle state and skip recording for this session.
            return
        }
        newWriter.writeLine(
            RideLogLine.Header(
                startedAtEpochMs = clock(),
                appVersion = appVersion,
                motorType = latestMotorTypeLabel,
            )
        )
        // The header is flushed at once so even an empty session file has it on disk.
        newWriter.flush()
        sessionWriter = newWriter
        sampleCount = 0
        samplesSinceFlush = 0
        activeFileName = fileName
        // Set last, after the writer is assigned, so the sample path never sees Recording without
        // a writer.
        _recordingState.value = RideRecordingState.Recording
    }

    /**
     * Pauses streaming: keeps the current session file open and retains
     * [RideRecordingState.Paused] so [startRecording] can resume the same session.
     * No-op unless currently [RideRecordingState.Recording].
     */
    fun pauseRecording(): Unit = synchronized(lock) {
        if (_recordingState.value != RideRecordingState.Recording) return
        // Flushed on pause so the file is current on disk while no samples arrive.
        sessionWriter?.flush()
        samplesSinceFlush = 0
        _recordingState.value = RideRecordingState.Paused
    }

    /**
     * Closes the current session file with a Footer. Safe to call when Idle (no-op).
     */
    fun stopRecording(reason: String = "stop") = synchronized(lock) {
        closeSessionLocked(reason)
    }

    /**
     * Persists the latest lifetime distance (once the baseline is seeded), then closes
     * the active session with reason "shutdown"; the close is a no-op when no session
     * is open.
     */
    suspend fun flush() {
        // Persist the latest accrued distance BEFORE closing writer.
        // Guard: only persist once the baseline is seeded (avoids overwriting the
        // real saved distance with lastTotalDistanceKm=0 on a cold teardown).
        if (baselineSeeded) {
            // Called outside the lock because a suspend call cannot sit inside a synchronized
            // block.
            persistDistance(lastTotalDistanceKm)
        }
        synchronized(lock) {
            if (sessionWriter != null) closeSessionLocked("shutdown")
        }
    }

    /**
     * Caller must hold lock. sampleCount spans the whole session, including samples from before
     * any pause.
     */
    private fun closeSessionLocked(reason: String) {
        val w = sessionWriter ?: run {
            _recordingState.value = RideRecordingState.Idle
            activeFileName = null
            return
        }
        try {
            // Footer carries sampleCount.
            w.writeLine(RideLogLine.Footer(stoppedAtEpochMs = clock(), sampleCount = sampleCount, reason = reason))
        } catch (_: Exception) {
            // I/O error on Footer; still close() to release the file descriptor.
        }
        try {
            w.close()
        } catch (_: Exception) {
            // Swallow close error; already transitioning to Idle.
        }
        // Reset even when the footer or close failed, so the next start opens a fresh session.
        sessionWriter = null
        sampleCount = 0
        samplesSinceFlush = 0
        activeFileName = null
        _recordingState.value = RideRecordingState.Idle
    }

    companion object {
        // Flush the writer every N samples.
        private const val FLUSH_EVERY_SAMPLES = 4

        // Minimum interval between distance persists, in milliseconds.
        private const val PERSIST_INTERVAL = 10_000L
    }
}

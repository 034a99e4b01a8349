/*
 * Appends hex dumps of serial traffic to two log files, one for sent and one for received bytes,
 * with all state guarded by a single lock. updateConfig only records settings and may close
 * writers. Files are opened lazily by the first logRx or logTx through ensureActiveSessionLocked,
 * which also starts the session clock at that first open. Log calls check for expiry before
 * writing, so a timed session ends on the first log call after its duration passes; there is no
 * timer of its own. File names carry a timestamp, the sanitized motor label and the voltage.
 */
package com.sybevo.bafflingvision.transport

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serial capture of transmitted and received bytes to log files in [outputDir].
 *
 * [updateConfig] may be called freely. `updateConfig(false, ...)` closes writers and resets the
 * session; enabling again while already in an active (unended) session keeps the elapsed clock,
 * and keeps the same files unless motor/voltage change (then writers reopen). Otherwise each
 * enable starts a fresh session. A **null** [durationSec] logs indefinitely while enabled. Timed
 * sessions stop once [durationSec] has elapsed, then call [onSessionEnded] once.
 */
class ProtocolDebugCapture(
    private val outputDir: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val onSessionEnded: (() -> Unit)? = null,
) {
    /**
     * Guards every mutable field and both SimpleDateFormat instances; those formatters are only
     * used by methods that run inside synchronized(lock).
     */
    private val lock = Any()
    private val lineTime = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileTime = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private val hexDigits = "0123456789ABCDEF".toCharArray()

    private var configEnabled = false
    private var durationSec: Int? = null
    private var motorLabel = ""
    private var voltageVolts = 0

    private var txWriter: BufferedWriter? = null
    private var rxWriter: BufferedWriter? = null
    /**
     * The label and voltage the open files were named with. They are null whenever the writers are
     * closed, and updateConfig compares them to decide whether to reopen.
     */
    private var openMotorLabel: String? = null
    private var openVoltageVolts: Int? = null

    /**
     * Null until the first successful open of a session, and only set while null. Reopening the
     * files after a motor change therefore keeps the original start.
     */
    private var sessionStartMs: Long? = null
    private var sessionEnded = false
    /**
     * Limits onSessionEnded to one call per session; it is cleared by a disable, by close or by a
     * fresh enable.
     */
    private var onSessionEndedInvoked = false

    fun updateConfig(
        enabled: Boolean,
        durationSec: Int?,
        motorLabel: String,
        voltageVolts: Int,
    ) {
        synchronized(lock) {
            // Read before it is overwritten, so that re-enabling a live session can be told apart
            // from a fresh enable.
            val wasEnabled = configEnabled
            configEnabled = enabled
            this.durationSec = durationSec
            this.motorLabel = motorLabel
            this.voltageVolts = voltageVolts
            if (!enabled) {
                closeWritersLocked()
                resetSessionLocked()
                return
            }
            // Example: the config is enabled with 60 s, "M1" and 12 V, and files are open; then it
            // is enabled with 120 s, "M1" and 24 V. The 12 V files close, the next log opens files
            // ending in 24V, and the 120 s limit, already stored above, counts from the original
            // start.
            if (wasEnabled && !sessionEnded) {
                // Same session: writers reopen only when motor or voltage changed.
                if (txWriter != null &&
                    (openMotorLabel != motorLabel || openVoltageVolts != voltageVolts)
                ) {
                    closeWritersLocked()
                }
                return
            }
            // Reached on an enable after a disable, or after a timed session has ended. Clearing
            // the flags lets logging and the callback happen again.
            sessionEnded = false
            onSessionEndedInvoked = false
            sessionStartMs = null
            closeWritersLocked()
        }
    }

    fun logRx(
        transport: String,
        bytes: ByteArray,
        length: Int,
    ) {
        // A count of zero or less writes no line and opens no files.
        if (length <= 0) return
        synchronized(lock) {
            if (!ensureActiveSessionLocked()) return
            // ensureActiveSessionLocked returns true only with txWriter set, and both writers are
            // always set or cleared together, so rxWriter is non-null here too.
            writeLineLocked(checkNotNull(rxWriter), transport, bytes, length)
        }
    }

    fun logTx(
        transport: String,
        bytes: ByteArray,
    ) {
        if (bytes.isEmpty()) return
        synchronized(lock) {
            if (!ensureActiveSessionLocked()) return
            writeLineLocked(checkNotNull(txWriter), transport, bytes, bytes.size)
        }
    }

    fun close() {
        synchronized(lock) {
            closeWritersLocked()
            resetSessionLocked()
            configEnabled = false
        }
    }

    /**
     * Expiry is checked before opening, so a session past its duration creates no new files. A
     * failed open drops this line, and the next call tries to open again.
     */
    private fun ensureActiveSessionLocked(): Boolean {
        if (!configEnabled || sessionEnded) return false
        if (isSessionExpiredLocked()) {
            endSessionLocked()
            return false
        }
        if (txWriter == null) {
            if (!openWritersLocked()) return false
            // The clock starts at the first open, not at updateConfig, so the duration counts from
            // the first logged traffic.
            if (sessionStartMs == null) {
                sessionStartMs = clock()
            }
        }
        return true
    }

    private fun isSessionExpiredLocked(): Boolean {
        val start = sessionStartMs ?: return false
        val duration = durationSec ?: return false
        // The multiplication is done in Long. Example: with durationSec 30 and start 1_000_000,
        // this returns true once clock() reaches 1_030_000.
        return clock() - start >= duration * 1000L
    }

    /**
     * onSessionEnded runs while the lock is held, on the thread that made the log call.
     * sessionEnded then blocks logging until updateConfig or close resets it.
     */
    private fun endSessionLocked() {
        closeWritersLocked()
        sessionEnded = true
        if (!onSessionEndedInvoked) {
            onSessionEndedInvoked = true
            onSessionEnded?.invoke()
        }
    }

    private fun openWritersLocked(): Boolean {
        // A failed mkdirs shows up as an exception from FileWriter, which the catch below handles.
        outputDir.mkdirs()
        val stamp = fileTime.format(Date(clock()))
        val safeLabel = sanitizeMotorLabel(motorLabel)
        // Example: label "Motor A/2" at 48 V gives "<stamp>-Motor_A_2-48V".
        val suffix = "$stamp-$safeLabel-${voltageVolts}V"
        return try {
            // Append mode means two opens in the same second with the same label and voltage add
            // to the same files.
            txWriter = BufferedWriter(FileWriter(File(outputDir, "serial-tx-$suffix.log"), true))
            rxWriter = BufferedWriter(FileWriter(File(outputDir, "serial-rx-$suffix.log"), true))
            openMotorLabel = motorLabel
            openVoltageVolts = voltageVolts
            true
        } catch (e: Exception) {
            // If the rx file fails to open, the already opened tx writer is closed, so the writers
            // stay paired.
            closeWritersLocked()
            false
        }
    }

    private fun closeWritersLocked() {
        try {
            txWriter?.close()
        } catch (e: Exception) {
            // best-effort
        }
        try {
            rxWriter?.close()
        } catch (e: Exception) {
            // best-effort
        }
        // The fields are cleared even when a close threw.
        txWriter = null
        rxWriter = null
        openMotorLabel = null
        openVoltageVolts = null
    }

    private fun resetSessionLocked() {
        sessionStartMs = null
        sessionEnded = false
        onSessionEndedInvoked = false
    }

    private fun writeLineLocked(
        writer: BufferedWriter,
        transport: String,
        bytes: ByteArray,
        length: Int,
    ) {
        if (isSessionExpiredLocked()) {
            endSessionLocked()
            return
        }
        val line = formatLine(transport, bytes, length)
        try {
            writer.append(line)
            // Flushing each line sends it to the file at once. A failed write drops the line and
            // leaves the writers open.
            writer.flush()
        } catch (e: Exception) {
            // best-effort debug capture
        }
    }

    private fun formatLine(
        transport: String,
        bytes: ByteArray,
        length: Int,
    ): String {
        // A line looks like "HH:mm:ss.SSS USB 0A FF \n": three characters per byte, with a
        // trailing space.
        val sb = StringBuilder(24 + length * 3)
        sb.append(lineTime.format(Date(clock())))
        sb.append(' ')
        sb.append(transport)
        sb.append(' ')
        // Only the first length bytes are formatted; length must not exceed bytes.size.
        for (i in 0 until length) {
            // Masking undoes sign extension: byte -1 becomes 255, which prints as "FF".
            val b = bytes[i].toInt() and 0xFF
            sb.append(hexDigits[b ushr 4])
            sb.append(hexDigits[b and 0xF])
            sb.append(' ')
        }
        sb.append('\n')
        return sb.toString()
    }

    companion object {
        /**
         * Keeps ASCII letters, digits, '-' and '_', turns spaces and '/' into '_', and drops
         * everything else. An empty label yields an empty string, which gives a suffix like
         * "<stamp>--12V".
         */
        fun sanitizeMotorLabel(label: String): String =
            buildString {
                for (ch in label) {
                    when (ch) {
                        ' ', '/' -> append('_')
                        in 'A'..'Z',
                        in 'a'..'z',
                        in '0'..'9',
                        '-', '_',
                        -> append(ch)
                    }
                }
            }
    }
}

/*
 * Runs ProtocolDebugCapture against a temp directory with a hand-driven clock. It checks that sent
 * and received bytes go to separate log files named after the motor and voltage, and that logging
 * stops once the timed session runs out.
 */
package com.sybevo.bafflingvision.transport

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolDebugCaptureTest {
    @Test
    fun logsTxAndRxPerLinkUntilTheTimedSessionEnds() {
        val dir = Files.createTempDirectory("serial-capture").toFile()
        var now = 1_000L
        var ended = 0
        val capture = ProtocolDebugCapture(dir, clock = { now }) { ended++ }
        capture.updateConfig(enabled = true, durationSec = 30, motorLabel = "Bafang BBS02/HD", voltageVolts = 48)

        capture.logTx("USB", byteArrayOf(0x11, 0x0A))
        // A length of 2 logs only 01 FF of the three bytes.
        capture.logRx("USB", byteArrayOf(0x01, 0xFF.toByte(), 0x7F), 2)
        capture.logRx("USB", byteArrayOf(0x55), 0) // a timed-out read logs nothing
        // Advancing 30 000 ms reaches the 30 s duration, so later writes fall outside the session.
        now += 30_000
        capture.logTx("USB", byteArrayOf(0x22)) // past the 30 s: dropped, session ends once
        capture.logTx("USB", byteArrayOf(0x33))

        val tx = dir.listFiles { f -> f.name.startsWith("serial-tx-") }!!.single()
        val rx = dir.listFiles { f -> f.name.startsWith("serial-rx-") }!!.single()
        // The space and slash in the label become underscores, and 48 becomes 48V.
        assertTrue(tx.name, tx.name.endsWith("-Bafang_BBS02_HD-48V.log"))
        // substringAfter(' ') drops the first space-separated field of each line, leaving the link
        // and hex bytes to compare.
        assertEquals(listOf("USB 11 0A"), tx.readLines().map { it.substringAfter(' ').trim() })
        assertEquals(listOf("USB 01 FF"), rx.readLines().map { it.substringAfter(' ').trim() })
        assertEquals(1, ended)
        dir.deleteRecursively()
    }
}

/*
 * Sends a byte array as payload-sized chunks and blocks after each one until a completion is
 * reported, so each chunk waits for its own confirmation. write numbers each chunk through
 * writesIssued. onWriteComplete advances writesCompleted. awaitWriteCompleted waits on the shared
 * monitor until the completed count reaches that chunk's number. reset zeroes both counters and
 * wakes any waiter.
 */
package com.sybevo.bafflingvision.transport

import android.bluetooth.BluetoothGatt
import java.io.IOException

class BleWriteSerializer {
    private val monitor = Object()
    private var writesIssued = 0L
    private var writesCompleted = 0L

    fun onWriteComplete() {
        synchronized(monitor) {
            // Ignores completions that have no outstanding write, such as those arriving after
            // reset, so writesCompleted never passes writesIssued.
            if (writesCompleted < writesIssued) {
                writesCompleted++
                monitor.notifyAll()
            }
        }
    }

    fun reset() {
        synchronized(monitor) {
            writesIssued = 0L
            writesCompleted = 0L
            monitor.notifyAll()
        }
    }

    @Throws(IOException::class)
    fun write(
        data: ByteArray,
        maxPayload: Int,
        timeoutMs: Int,
        isReady: () -> Boolean,
        sendChunk: (ByteArray) -> Int
    ) {
        // Chunks are taken in order. For example, 50 bytes with maxPayload 20 go out as 20, 20 and
        // 10.
        require(maxPayload > 0) { "maxPayload must be positive" }
        var sent = 0
        while (sent < data.size) {
            val len = minOf(maxPayload, data.size - sent)
            val chunk = data.copyOfRange(sent, sent + len)
            val issuedSeq = synchronized(monitor) { ++writesIssued }
            val status = sendChunk(chunk)
            if (status == WRITE_STATUS_SUCCESS) {
                awaitWriteCompleted(issuedSeq, timeoutMs, isReady)
                sent += len
            } else {
                // A rejected chunk will never complete, so its sequence number is taken back to
                // keep the two counters aligned.
                synchronized(monitor) { writesIssued-- }
                throw IOException("Bluetooth write failed (code $status)")
            }
        }
    }

    @Throws(IOException::class)
    private fun awaitWriteCompleted(issuedSeq: Long, timeoutMs: Int, isReady: () -> Boolean) {
        // The deadline is set per chunk, so a whole write can take up to timeoutMs for each chunk.
        val deadlineNanos = System.nanoTime() + timeoutMs.toLong() * 1_000_000L
        synchronized(monitor) {
            while (writesCompleted < issuedSeq) {
                if (!isReady()) {
                    throw IOException("Bluetooth not connected")
                }
                // Integer division truncates, so less than 1 ms left counts as expired. This also
                // avoids calling wait(0), which would block until notified.
                val remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000L
                if (remainingMs <= 0L) {
                    throw IOException("Bluetooth write timed out")
                }
                monitor.wait(remainingMs)
            }
        }
    }

    companion object {
        const val WRITE_STATUS_SUCCESS = BluetoothGatt.GATT_SUCCESS
    }
}

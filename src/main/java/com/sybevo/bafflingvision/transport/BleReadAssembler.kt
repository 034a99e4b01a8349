/*
 * Buffers incoming BLE chunks on a blocking queue and hands them out as a byte stream to a
 * caller-supplied buffer. A producer calls offer and a consumer calls read. When a chunk does not
 * fit, its tail is stored in leftover and delivered first on the next read.
 */
package com.sybevo.bafflingvision.transport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BleReadAssembler {
    private val receivedChunks = LinkedBlockingQueue<ByteArray>()
    private var leftover = ByteArray(0)

    fun offer(chunk: ByteArray) {
        receivedChunks.offer(chunk)
    }

    fun clear() {
        receivedChunks.clear()
        leftover = ByteArray(0)
    }

    fun read(dest: ByteArray, timeoutMs: Int): Int {
        var offset = 0

        if (leftover.isNotEmpty()) {
            val cachedLeftover = leftover
            leftover = ByteArray(0)
            offset = appendChunk(cachedLeftover, dest, offset)
        }

        // Blocks up to timeoutMs only when leftover supplied nothing, and returns 0 on timeout.
        if (offset == 0) {
            val chunk = receivedChunks.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            offset = appendChunk(chunk, dest, offset)
        }

        // Drains further chunks without waiting until dest is full. For example, dest of 20 with
        // queued chunks of 15 and 10 copies 15 then 5, keeping 5 as leftover.
        while (offset < dest.size) {
            val chunk = receivedChunks.poll() ?: break
            offset = appendChunk(chunk, dest, offset)
        }

        return offset
    }

    private fun appendChunk(chunk: ByteArray, dest: ByteArray, offset: Int): Int {
        val copyLen = minOf(chunk.size, dest.size - offset)
        chunk.copyInto(dest, offset, 0, copyLen)
        if (copyLen < chunk.size) {
            leftover = chunk.copyOfRange(copyLen, chunk.size)
        }
        return offset + copyLen
    }
}

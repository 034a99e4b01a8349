package com.sybevo.bafflingvision.ride

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlin.text.Charsets

import kotlinx.serialization.json.Json

/**
 * Streams [RideLogLine]s to a single gzip-compressed NDJSON file.
 */
internal class RideSessionWriter(
    private val outputFile: File,
    private val json: Json = RideJson
) : Closeable {

    /**
     * Opening the stream truncates any existing file at construction, before the first record is
     * written.
     */
    private val gzip = GZIPOutputStream(BufferedOutputStream(FileOutputStream(outputFile), 8 * 1024))
    private val writer = BufferedWriter(OutputStreamWriter(gzip, Charsets.UTF_8), 8 * 1024)

    private var closed = false

    /** Serializes [line] as one NDJSON record. */
    fun writeLine(line: RideLogLine) {
        check(!closed) { "RideSessionWriter already closed" }
        // The encoder escapes newlines inside strings, so each record stays on one line.
        writer.append(json.encodeToString(RideLogLine.serializer(), line)).append('\n')
    }

    fun flush() {
        if (closed) return
        writer.flush()
        gzip.flush()
    }

    override fun close() {
        if (closed) return
        // Marked closed first, so a failure below still blocks later writes and repeat closes.
        closed = true
        try {
            writer.flush()
            // finish writes the gzip trailer; without it the file ends mid-stream when read back.
            gzip.finish()
        } finally {
            writer.close()
        }
    }

    companion object {
        /**
         * Reads a gzip-compressed NDJSON ride file back into [RideLogLine]s, one
         * per line, lazily. Blank lines are skipped; corrupt lines throw to the caller.
         */
        fun readLines(file: File, json: Json = RideJson): Sequence<RideLogLine> = sequence {
            // The file is opened only when iteration starts, and again on every new iteration.
            GZIPInputStream(BufferedInputStream(FileInputStream(file), 8 * 1024))
                .bufferedReader(Charsets.UTF_8)
                .useLines { lines ->
                    for (line in lines) {
                        if (line.isNotBlank()) {
                            yield(json.decodeFromString(RideLogLine.serializer(), line))
                        }
                    }
                }
        }
    }
}

/** Convenience wrapper for callers that have a [File] reference. */
internal fun File.readRideLogLines(): Sequence<RideLogLine> = RideSessionWriter.readLines(this)

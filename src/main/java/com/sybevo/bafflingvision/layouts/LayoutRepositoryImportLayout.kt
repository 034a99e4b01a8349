package com.sybevo.bafflingvision.layouts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream

suspend fun LayoutRepository.importLayout(source: InputStream): LayoutMetadata =
    withContext(Dispatchers.IO) {
        // The source is closed here, even when reading fails.
        val bytes = source.use { it.readBytes() }
        // Anything but a zip throws IllegalArgumentException here, before any decoding or
        // persisting.
        require(bytes.isZip()) { "Layout import expects a .bvlayout zip archive" }
        val archive = bytes.inputStream().readArchive()
        val imported = json.decodeFromString<DashboardLayout>(archive.layoutJson)
        persistImportedLayout(
            imported,
            archive.images,
        )
    }

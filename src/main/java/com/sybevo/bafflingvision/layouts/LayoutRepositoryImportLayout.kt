/*
 * Reads the whole import stream into memory, accepts only zip bytes, decodes the archive's layout
 * JSON and passes it with the archive's images on for storage.
 */
package com.sybevo.bafflingvision.layouts

import java.io.InputStream

/** The body of [LayoutRepository.importLayout], which runs it on the repository's IO dispatcher. */
internal suspend fun importLayoutWork(source: InputStream, repository: LayoutRepository): LayoutMetadata =
    with(repository) {
        val bytes = source.use { it.readBytes() }
        // Non-zip input fails here with IllegalArgumentException, before any parsing.
        require(isZip(bytes)) { "Layout import expects a .bvlayout zip archive" }
        val archive = readArchive(bytes.inputStream())
        val imported = json.decodeFromString<DashboardLayout>(archive.layoutJson)
        persistImportedLayout(
            imported,
            archive.images,
        )
    }

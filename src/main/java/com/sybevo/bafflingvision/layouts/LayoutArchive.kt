package com.sybevo.bafflingvision.layouts

import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal const val CURRENT_ARCHIVE_VERSION = 1

private const val MANIFEST_ENTRY = "manifest.json"
private const val LAYOUT_ENTRY = "layout.json"
private const val IMAGES_PREFIX = "images/"

private val archiveJson = Json {
    encodeDefaults = true
    // Unknown manifest keys are skipped, so manifests carrying extra fields still decode.
    ignoreUnknownKeys = true
}

/**
 * Write a v1 archive: manifest first, layout second, then every image.
 *
 * [images] maps bare file name → bytes; names iterate in sorted order.
 */
internal fun writeArchive(dest: OutputStream, layoutJson: String, images: Map<String, ByteArray>) {
    // Closing the zip also closes dest.
    ZipOutputStream(dest).use { zip ->
        zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
        zip.write(archiveJson.encodeToString(ArchiveManifest()).encodeToByteArray())
        zip.closeEntry()

        zip.putNextEntry(ZipEntry(LAYOUT_ENTRY))
        zip.write(layoutJson.encodeToByteArray())
        zip.closeEntry()

        // Sorting gives the same entry order for the same images.
        images.keys.sorted().forEach { fileName ->
            zip.putNextEntry(ZipEntry(IMAGES_PREFIX + fileName))
            zip.write(images.getValue(fileName))
            zip.closeEntry()
        }
    }
}

/**
 * Read an archive. A missing manifest falls back to the default manifest;
 * entries other than the manifest, the layout and safely named images are ignored.
 */
internal fun readArchive(source: InputStream): DecodedArchive {
    var manifest: ArchiveManifest? = null
    var layoutJson: String? = null
    val images = LinkedHashMap<String, ByteArray>()

    ZipInputStream(source).use { zip ->
        while (true) {
            // A repeated name replaces the earlier entry, so the last manifest, layout or image of
            // that name wins.
            val entry = zip.nextEntry ?: break
            val name = entry.name
            // Reads only the current entry; it must happen before closeEntry, which skips whatever
            // is left of that entry.
            val bytes = zip.readBytes()
            zip.closeEntry()
            when {
                name == MANIFEST_ENTRY -> manifest = archiveJson.decodeFromString(
                    ArchiveManifest.serializer(),
                    bytes.decodeToString(),
                )
                name == LAYOUT_ENTRY -> layoutJson = bytes.decodeToString()
                name.startsWith(IMAGES_PREFIX) -> {
                    val fileName = name.removePrefix(IMAGES_PREFIX)
                    // Unsafe image names are dropped silently instead of failing the read.
                    if (isSafeImageName(fileName)) images[fileName] = bytes
                }
            }
        }
    }

    // Throws IllegalArgumentException when no layout entry was seen.
    val layout = requireNotNull(layoutJson) { "Archive missing $LAYOUT_ENTRY" }
    return DecodedArchive(layout, images.toMap(), manifest ?: ArchiveManifest())
}

/** Bare file names only: no nesting, no traversal. */
private fun isSafeImageName(name: String): Boolean =
    name.isNotEmpty() && !name.contains("..") && !name.contains('/') && !name.contains('\\')

/** True when [firstBytes] start with the ZIP local-file-header magic `PK\x03\x04`. */
internal fun isZip(firstBytes: ByteArray): Boolean =
    firstBytes.size >= 4 &&
        firstBytes[0] == 'P'.code.toByte() &&
        firstBytes[1] == 'K'.code.toByte() &&
        firstBytes[2] == 0x03.toByte() &&
        firstBytes[3] == 0x04.toByte()

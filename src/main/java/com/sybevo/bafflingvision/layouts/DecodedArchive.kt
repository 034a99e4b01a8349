/*
 * Bundles a decoded archive's layout JSON, manifest, and images keyed by string.
 */
package com.sybevo.bafflingvision.layouts

data class DecodedArchive(
    val layoutJson: String,
    val images: Map<String, ByteArray>,
    val manifest: ArchiveManifest,
)

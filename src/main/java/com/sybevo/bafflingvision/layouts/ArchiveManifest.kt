/*
 * Serializable archive metadata whose version is 1 when the field is absent.
 */
package com.sybevo.bafflingvision.layouts

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveManifest(
    val archiveVersion: Int = 1,
)

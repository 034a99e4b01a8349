package com.sybevo.bafflingvision.layouts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LayoutRepository.saveLayout(layout: DashboardLayout, thumbnailPng: ByteArray?): DashboardLayout =
    withContext(Dispatchers.IO) {
        val normalizedLayout = layout.normalized()
        val nextLayout = if (thumbnailPng != null) {
            ensureDirs()
            // The timestamp gives every saved thumbnail a name that differs from the previous one.
            val imageFileName = "${normalizedLayout.id}.thumb.${System.currentTimeMillis()}.png"
            backgroundImageFile(imageFileName).writeBytes(thumbnailPng)
            normalizedLayout.copy(thumbnailFileName = imageFileName)
        } else {
            normalizedLayout
        }
        // The layout is written before the old thumbnail is deleted, so a failed write leaves the
        // stored reference pointing at an existing file.
        writeLayoutAtomic(nextLayout)
        // A fresh thumbnail replaces the previous one, so the old file is removed
        if (nextLayout.thumbnailFileName != normalizedLayout.thumbnailFileName) {
            normalizedLayout.thumbnailFileName?.let { oldThumbnailFileName ->
                backgroundImageFile(oldThumbnailFileName).delete()
            }
        }
        nextLayout
    }

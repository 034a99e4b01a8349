package com.sybevo.bafflingvision.layouts

/** The body of [LayoutRepository.saveLayout], which runs it on the repository's IO dispatcher. */
internal fun saveLayoutWork(layout: DashboardLayout, thumbnailPng: ByteArray?, repository: LayoutRepository): DashboardLayout =
    with(repository) {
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

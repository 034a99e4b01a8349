package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.motor.enums.MotorDataType
import kotlin.math.max

const val DEFAULT_PAGE_NAME = "Main"
const val LEGACY_MIGRATED_PAGE_NAME = "Page 1"

/** First unused `page-N` name, starting at the page count plus one. */
fun nextSuggestedPageName(existingPageNames: Collection<String>): String {
    // Counting starts past the page count and skips taken names, ignoring case. For example,
    // ["page-3", "x"] gives "page-4".
    var n = existingPageNames.size + 1
    while (existingPageNames.any { it.equals("page-$n", ignoreCase = true) }) {
        n++
    }
    return "page-$n"
}

/** Maps an orientation to its bucket: portrait stays portrait, everything else is landscape. */
fun LayoutOrientation.orientationBucket(): LayoutOrientation =
    if (this == LayoutOrientation.PORTRAIT) LayoutOrientation.PORTRAIT else LayoutOrientation.LANDSCAPE

fun DashboardLayout.updatePage(
    index: Int,
    transform: (LayoutPage) -> LayoutPage,
): DashboardLayout {
    val src = normalized()
    if (src.pages.isEmpty()) return src
    // An out-of-range index is clamped rather than rejected, so -1 edits the first page and 99
    // edits the last.
    val i = index.coerceIn(0, src.pages.lastIndex)
    val newPages = src.pages.toMutableList()
    newPages[i] = transform(newPages[i])
    return src.copy(pages = newPages)
}

fun emptyLayoutPage(name: String = DEFAULT_PAGE_NAME): LayoutPage = LayoutPage(name = name)

/**
 * Ensures [DashboardLayout.pages] carries all content from legacy flat fields.
 * Idempotent for already-paged layouts (clears stale top-level fields).
 */
fun DashboardLayout.normalized(): DashboardLayout {
    if (pages.isNotEmpty()) {
        // An already-current layout is returned as the same instance, with no copy.
        if (widgets.isEmpty() && backgroundColor == null && backgroundImageFileName == null && schemaVersion >= CURRENT_SCHEMA_VERSION) {
            return this
        }
        // Paged layouts discard leftover top-level fields instead of merging them into any page.
        return copy(
            schemaVersion = max(schemaVersion, CURRENT_SCHEMA_VERSION),
            pages = pages,
            backgroundColor = null,
            backgroundImageFileName = null,
            widgets = emptyList(),
        )
    }
    // A flat layout becomes a single page holding its widgets and background.
    return copy(
        pages =
            listOf(
                LayoutPage(
                    id = "page-0",
                    name = LEGACY_MIGRATED_PAGE_NAME,
                    widgets = widgets,
                    backgroundColor = backgroundColor,
                    backgroundImageFileName = backgroundImageFileName,
                ),
            ),
        schemaVersion = CURRENT_SCHEMA_VERSION,
        backgroundColor = null,
        backgroundImageFileName = null,
        widgets = emptyList(),
    )
}

/**
 * Filter the layout metadata list based on the current motor's data type.
 * Returns layouts that are compatible (motor data type matches, is null, or is the active layout).
 */
fun filterLayoutsForMotorDataType(
    layouts: List<LayoutMetadata>,
    currentDataType: MotorDataType,
    activeLayoutId: String,
): List<LayoutMetadata> =
    layouts.filter { metadata ->
        metadata.motorDataType == null ||
            metadata.motorDataType == currentDataType ||
            metadata.id == activeLayoutId
    }

const val CURRENT_SCHEMA_VERSION = 2

package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.motor.enums.MotorDataType
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import kotlin.math.max
import kotlinx.serialization.Serializable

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
fun orientationBucket(orientation: LayoutOrientation?): LayoutOrientation =
    if (orientation == LayoutOrientation.PORTRAIT) LayoutOrientation.PORTRAIT else LayoutOrientation.LANDSCAPE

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

/**
 * A dashboard: a named set of pages, with an optional backdrop ([backgroundColor] /
 * [backgroundImageFileName]) and a canvas-based widget list.
 *
 * [id] and [name] are always written. Every other field is left out of the encoded form when it
 * equals its default, unless the format is configured to encode defaults.
 */
@Serializable
data class DashboardLayout(
    val id: String,
    val name: String,
    val pages: List<LayoutPage> = emptyList(),
    /** Filename of the layout's preview image. Null when no thumbnail exists. */
    val thumbnailFileName: String? = null,
    /** The orientation this layout was designed for; null = not set. */
    val orientation: LayoutOrientation? = null,
    /** The motor data format this layout's gauges read; null = not set. */
    val motorDataType: MotorDataType? = null,
    /** Position in the layouts list (lower = earlier). */
    val sortIndex: Int = 0,
    /** Whether the layout has been archived. */
    val isArchived: Boolean = false,
    /** Schema version of the stored layout (current 2). */
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    /** Optional background colour as `0xAARRGGBB`; null = not set. */
    val backgroundColor: Long? = null,
    /** Filename of an optional background image; null = not set. */
    val backgroundImageFileName: String? = null,
    /** The canvas-based widget list. */
    val widgets: List<DashboardWidget> = emptyList(),
) {
    /** The first page, or an empty page when the layout has none. */
    val primaryPage: LayoutPage get() = pages.firstOrNull() ?: emptyLayoutPage()

    /** The page at [index], clamped to the valid range; the primary page when there are no pages. */
    fun pageAt(index: Int): LayoutPage =
        if (pages.isEmpty()) primaryPage else pages[index.coerceIn(0, pages.lastIndex)]
}

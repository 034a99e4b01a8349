package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.motor.enums.MotorDataType
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import kotlinx.serialization.Serializable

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
    val schemaVersion: Int = 2,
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

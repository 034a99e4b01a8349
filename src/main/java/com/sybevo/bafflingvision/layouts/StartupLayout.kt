package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.preferences.StartupOrientation
import kotlin.comparisons.compareBy

/**
 * Decides which layout to switch to on startup (or on an orientation change).
 * Returns the id to switch to, or `null` to leave the active selection alone.
 *
 * The preference is three-state: [StartupOrientation.LANDSCAPE] / [PORTRAIT] pin a target
 * orientation regardless of how the device is being held, and [StartupOrientation.DEVICE]
 * targets whatever the physical orientation currently is.
 *
 * Rules:
 *  - If the active layout already matches the target orientation, keep it.
 *  - Otherwise switch to the first layout in the target orientation.
 *  - Only fall back to the other orientation when the active layout is unknown.
 *    Otherwise stay.
 */
fun selectStartupLayoutId(
    layouts: List<LayoutMetadata>,
    activeLayoutId: String,
    deviceOrientation: LayoutOrientation,
    startupOrientation: StartupOrientation = StartupOrientation.DEVICE,
): String? {
    // LANDSCAPE and PORTRAIT pin the target; only DEVICE depends on how the device is held.
    val target = when (startupOrientation) {
        StartupOrientation.LANDSCAPE -> LayoutOrientation.LANDSCAPE
        StartupOrientation.PORTRAIT -> LayoutOrientation.PORTRAIT
        // The device orientation goes through the same orientationBucket as the layouts, so both
        // sides of each comparison match.
        StartupOrientation.DEVICE -> orientationBucket(deviceOrientation)
    }

    // Null when the id is absent, including for an empty list; only then can Rule 4 switch
    // orientation.
    val active = layouts.find { it.id == activeLayoutId }

    // Rule 1: keep a layout that already matches the target orientation.
    if (active != null && orientationBucket(active.orientation) == target) return null

    // Rule 2: switch to the first layout in the target orientation.
    firstIn(layouts, target)?.let { best -> if (best.id != activeLayoutId) return best.id }

    // Rule 3: nothing in the target orientation. With a known active layout, stay put.
    if (active != null) return null

    // Rule 4: active layout unknown -- fall back to the other orientation.
    return firstIn(layouts, other(target))?.id
}

/**
 * "First" means lowest sortIndex, with ties broken by case-insensitive name, not list position.
 * Null when no layout is in that orientation.
 */
private fun firstIn(layouts: List<LayoutMetadata>, orientation: LayoutOrientation): LayoutMetadata? =
    layouts
        .filter { orientationBucket(it.orientation) == orientation }
        .minWithOrNull(compareBy<LayoutMetadata> { it.sortIndex }.thenBy { it.name.lowercase() })

/**
 * An exhaustive when, so adding a LayoutOrientation value stops this compiling until it is handled
 * here.
 */
private fun other(orientation: LayoutOrientation): LayoutOrientation = when (orientation) {
    LayoutOrientation.LANDSCAPE -> LayoutOrientation.PORTRAIT
    LayoutOrientation.PORTRAIT -> LayoutOrientation.LANDSCAPE
}

/*
 * Serializable enum of the two orientations a layout can take.
 */
package com.sybevo.bafflingvision.layouts

import kotlinx.serialization.Serializable

@Serializable
enum class LayoutOrientation {
    PORTRAIT,
    LANDSCAPE,
}

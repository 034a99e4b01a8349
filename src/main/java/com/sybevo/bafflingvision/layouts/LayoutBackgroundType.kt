/*
 * Serializable enum with two constants, STATIC and GOOGLE_MAP, for layout backgrounds.
 */
package com.sybevo.bafflingvision.layouts

import kotlinx.serialization.Serializable

@Serializable
enum class LayoutBackgroundType {
    STATIC,
    GOOGLE_MAP,
}

/*
 * Supplies the user-facing label for each StartupOrientation. The exhaustive when forces a label
 * for any added constant.
 */
@file:JvmName("StartupOrientationKt")

package com.sybevo.bafflingvision.preferences

val StartupOrientation.displayName: String
    get() =
        when (this) {
            StartupOrientation.LANDSCAPE -> "Landscape"
            StartupOrientation.PORTRAIT -> "Portrait"
            StartupOrientation.DEVICE -> "Follow phone orientation"
        }

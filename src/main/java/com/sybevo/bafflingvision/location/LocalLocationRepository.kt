package com.sybevo.bafflingvision.location

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides the app-wide [LocationRepository]. Emits `null` when no provider is installed;
 * elements that use location must guard against that.
 */
val LocalLocationRepository: ProvidableCompositionLocal<LocationRepository?> =
    staticCompositionLocalOf<LocationRepository?> { null }

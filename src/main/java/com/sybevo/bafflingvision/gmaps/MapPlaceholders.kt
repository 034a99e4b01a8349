package com.sybevo.bafflingvision.gmaps

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * When true, map widgets show a static placeholder instead of a live map (the dashboard editor and
 * layout previews). False by default.
 */
val LocalMapPlaceholders: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf { false }

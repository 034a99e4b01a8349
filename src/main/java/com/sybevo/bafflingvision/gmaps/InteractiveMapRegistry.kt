package com.sybevo.bafflingvision.gmaps

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Shares out the one full (interactive) `GoogleMap` surface among the map widgets on screen.
 *
 * Widgets that want a full map register by widget id, in order. The earliest id still registered
 * owns the surface; the others render in lite mode. When the owner unregisters, the next id in
 * line is promoted. The queue is snapshot state, so a composition that read [ownsFullSurface]
 * recomposes when ownership moves.
 */
class InteractiveMapRegistry {
  private val queue = mutableStateListOf<String>()

  /** Joins the queue; an id already registered keeps its place. */
  fun register(widgetId: String) {
    if (widgetId !in queue) queue.add(widgetId)
  }

  /** Leaves the queue; an id not registered is ignored. */
  fun unregister(widgetId: String) {
    queue.remove(widgetId)
  }

  /** True while [widgetId] is first in the queue. */
  fun ownsFullSurface(widgetId: String): Boolean = queue.firstOrNull() == widgetId
}

/**
 * Provides the app-wide [InteractiveMapRegistry]. Emits `null` when none is installed; map widgets
 * then keep their own lite-mode setting.
 */
val LocalInteractiveMapRegistry: ProvidableCompositionLocal<InteractiveMapRegistry?> =
  staticCompositionLocalOf<InteractiveMapRegistry?> { null }

package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.DisposableEffectResult
import com.sybevo.bafflingvision.gmaps.InteractiveMapRegistry
import com.sybevo.bafflingvision.widgets.model.MapWidget

// Removes the widget from the interactive map registry when the owning effect
// leaves the composition.
class InteractiveMapUnregistration(
    private val registry: InteractiveMapRegistry,
    private val widget: MapWidget,
) : DisposableEffectResult {
    /**
     * Removal is by widget id alone, taken from the widget given at construction.
     */
    override fun dispose() = registry.unregister(widget.id)
}

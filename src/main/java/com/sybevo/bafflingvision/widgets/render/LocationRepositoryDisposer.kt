package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.DisposableEffectResult
import com.sybevo.bafflingvision.location.LocationRepository

// Stops location updates when the owning effect leaves the composition.
class LocationRepositoryDisposer(
    private val repo: LocationRepository,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, before the effect restarts.
     */
    override fun dispose() = repo.stop()
}

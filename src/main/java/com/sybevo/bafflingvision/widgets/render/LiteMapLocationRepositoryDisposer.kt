/*
 * Stops the location repository when the owning Compose disposable effect is disposed.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.DisposableEffectResult

import com.sybevo.bafflingvision.location.LocationRepository

class LiteMapLocationRepositoryDisposer(private val repo: LocationRepository) :
    DisposableEffectResult {
    override fun dispose() {
        repo.stop()
    }
}

/*
 * Compose effect result that, when disposed, unregisters the given observer from the lifecycle of
 * the given owner.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves composition or restarts.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

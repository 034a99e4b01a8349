package com.sybevo.bafflingvision.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returned for LifecycleResumeEffect's onPauseOrDispose; runs once on pause or when the effect
 * leaves composition.
 */
class MapsDirectionsPauseEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing is done on pause or dispose; the scope only serves as the lifecycle owner.
    override fun runPauseOrOnDisposeEffect() {
        val owner: LifecycleOwner = scope
    }
}

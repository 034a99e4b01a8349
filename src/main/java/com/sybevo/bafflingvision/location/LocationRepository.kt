package com.sybevo.bafflingvision.location

import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Manages the lifecycle of the underlying [LocationSource] subscription. Multiple elements may
 * need location simultaneously; ref-counting ensures we only subscribe while at least one
 * element needs it.
 */
class LocationRepository(
    private val scope: CoroutineScope,
    private val source: LocationSource,
) {
    /**
     * Null until the first fix. It keeps the last value after stop().
     */
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    private var refCount = 0
    private var job: Job? = null

    @Synchronized
    fun start() {
        // Counted even when already running, so every start() needs exactly one stop().
        refCount++
        // A job that ended when the source failed is replaced, so the updates resume.
        if (job?.isActive == true) return
        job = scope.launch {
            source.locationUpdates()
                .catch { /* errors from the source are swallowed */ }
                .collect { _location.value = it }
        }
    }

    @Synchronized
    fun stop() {
        // An extra stop() is ignored, so the count never goes negative.
        if (refCount == 0) return
        refCount--
        if (refCount > 0) return
        job?.cancel()
        job = null
    }
}

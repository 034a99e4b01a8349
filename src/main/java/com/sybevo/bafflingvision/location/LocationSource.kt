package com.sybevo.bafflingvision.location

import android.location.Location
import kotlinx.coroutines.flow.Flow

/**
 * Stream of device location updates. The Android implementation wraps
 * [com.google.android.gms.location.FusedLocationProviderClient].
 */
interface LocationSource {
    /**
     * LocationRepository runs at most one collection at a time and discards its errors.
     */
    fun locationUpdates(): Flow<Location>
}

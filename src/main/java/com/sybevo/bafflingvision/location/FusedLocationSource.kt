/*
 * Turns fused-provider location callbacks into a cold Flow. Each collection builds a high-accuracy
 * request and registers a callback that forwards the latest fix, with delivery on the main looper.
 * The callback is unregistered when collection ends.
 */
package com.sybevo.bafflingvision.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Android adapter over the Google Play Services fused location provider. */
class FusedLocationSource(context: Context) : LocationSource {

    private val client = LocationServices.getFusedLocationProviderClient(context.applicationContext)

    @SuppressLint("MissingPermission")
    override fun locationUpdates(): Flow<Location> = callbackFlow {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // trySend never blocks the main-looper callback: a fix is dropped if the channel
                // cannot take it, and a result without a last location sends nothing.
                result.lastLocation?.let { trySend(it) }
            }
        }
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // Unregister the callback once the collector goes away.
        awaitClose { client.removeLocationUpdates(callback) }
    }

    private companion object {
        /**
         * Requested update interval: 1000 ms, so about one fix per second.
         */
        const val UPDATE_INTERVAL_MS = 1_000L
    }
}

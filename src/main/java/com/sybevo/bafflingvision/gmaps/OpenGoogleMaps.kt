package com.sybevo.bafflingvision.gmaps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sybevo.bafflingvision.turnbyturn.MapsNotificationProcessor
import java.util.Locale

/**
 * Opens Google Maps with a pin at the given point. Without Google Maps the point goes to any app
 * that shows `geo:` links, and with none of those nothing happens.
 */
fun openGoogleMapsAt(context: Context, latitude: Double, longitude: Double) {
  // Fixed-point, so small coordinates are not written in exponent form.
  val point = String.format(Locale.US, "%.6f,%.6f", latitude, longitude)
  val intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("geo:$point?q=$point"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  try {
    context.startActivity(Intent(intent).setPackage(MapsNotificationProcessor.MAPS_PACKAGE))
  } catch (_: ActivityNotFoundException) {
    try {
      context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
  }
}

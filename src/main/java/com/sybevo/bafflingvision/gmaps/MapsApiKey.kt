package com.sybevo.bafflingvision.gmaps

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Manifest meta-data that holds the Google Maps API key (`@string/google_maps_key`). */
internal const val MAPS_API_KEY_META_DATA = "com.google.android.geo.API_KEY"

/**
 * Whether the app was built with a Google Maps API key, read like a composition local: `current`
 * is true only when the manifest's [MAPS_API_KEY_META_DATA] meta-data is non-empty.
 */
object LocalMapsApiKeyPresent {
  val current: Boolean
    @Composable get() {
      val context = LocalContext.current
      return remember(context) { hasMapsApiKey(context) }
    }
}

internal fun hasMapsApiKey(context: Context): Boolean {
  val appInfo =
    context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
    )
  return !appInfo.metaData?.getString(MAPS_API_KEY_META_DATA).isNullOrEmpty()
}

/** Shown in place of a live map when the build has no Google Maps API key. */
@Composable
fun MissingMapsApiKeyOverlay(modifier: Modifier = Modifier) {
  Box(
    modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = "Google Maps API key missing",
      modifier = Modifier.padding(8.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

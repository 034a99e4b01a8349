/*
 * Checks whether this app has notification listener access and builds the settings intent for
 * granting it.
 */
package com.sybevo.bafflingvision.turnbyturn

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object NotificationAccess {
    /**
     * Matches by package name only, not by listener component.
     */
    fun isGranted(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.packageName)

    fun settingsIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
}

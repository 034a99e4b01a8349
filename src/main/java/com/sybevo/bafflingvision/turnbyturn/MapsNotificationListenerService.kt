/*
 * Bridges Android's notification listener callbacks to MapsNotificationProcessor and the app-wide
 * NavigationRepository. A posted notification has its title, text and sub text read from extras
 * and its icon decoded to a Bitmap, then all are passed to process, which does the package
 * filtering. A removal passes only the package name to onRemoved. When the listener disconnects,
 * the repository is cleared directly without going through the processor. Each callback catches
 * and logs exceptions rather than letting them escape the service.
 */
package com.sybevo.bafflingvision.turnbyturn

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import com.sybevo.bafflingvision.BafflingVisionApplication

/**
 * Listens to system notifications and hands them to
 * MapsNotificationProcessor, which keeps only Google Maps' navigation
 * notifications and forwards them to the NavigationRepository.
 */
class MapsNotificationListenerService : NotificationListenerService() {
    /**
     * Built on the first callback that uses it, not when the service is created; the cast throws
     * if the application class differs, and the callers' catch blocks log that.
     */
    private val processor: MapsNotificationProcessor by lazy {
        val app = applicationContext as BafflingVisionApplication
        MapsNotificationProcessor(app.navigationRepository)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        try {
            sbn ?: return
            val notification = sbn.notification ?: return
            val extras = notification.extras

            processor.process(
                packageName = sbn.packageName,
                title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
                text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
                subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
                icon = decodeManeuverIcon(notification),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to process notification from ${sbn?.packageName}", e)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        sbn ?: return
        try {
            processor.onRemoved(sbn.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to process notification removal", e)
        }
    }

    override fun onListenerDisconnected() {
        try {
            val app = applicationContext as? BafflingVisionApplication
            // The as? cast and ?. call mean a different application class skips clearing rather
            // than throwing.
            app?.navigationRepository?.clear()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear on listener disconnect", e)
        }
    }

    // Prefers the large icon, then the large icon from extras, then the small icon.
    private fun decodeManeuverIcon(notification: Notification): Bitmap? {
        val icon =
            (
                notification.getLargeIcon()
                    ?: notification.extras.getParcelable(
                        Notification.EXTRA_LARGE_ICON,
                        Icon::class.java,
                    )
            ) ?: notification.smallIcon
        // loadDrawable needs this service as its Context; a missing Icon or a failed load gives a
        // null Bitmap.
        return icon?.loadDrawable(this)?.toBitmap()
    }

    companion object {
        private const val TAG = "MapsNavListener"
    }
}

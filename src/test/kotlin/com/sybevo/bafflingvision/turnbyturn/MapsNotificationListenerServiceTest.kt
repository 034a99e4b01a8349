/*
 * Posts a Maps notification to a Robolectric-built MapsNotificationListenerService and checks that
 * the application's navigationRepository receives the parsed state. It then checks that removing
 * the notification clears that state. The service and the assertions reach the same repository
 * through BafflingVisionApplication.
 */
package com.sybevo.bafflingvision.turnbyturn

import android.app.Notification
import android.graphics.Bitmap
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.BafflingVisionApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapsNotificationListenerServiceTest {
    /**
     * Wraps a notification as posted by pkg, which is used as both the package and the op package,
     * with id 1, no tag, uid and pid 0, the current user and a post time of 0.
     */
    private fun posted(pkg: String, notification: Notification) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)

    @Test fun mapsNavigationNotificationReachesNavigationState() {
        val app = ApplicationProvider.getApplicationContext<BafflingVisionApplication>()
        val service = Robolectric.buildService(MapsNotificationListenerService::class.java).create().get()
        // The title holds the distance, the text the instruction and the subtext the ETA. The 8 by
        // 8 bitmap is the large icon.
        val notification = Notification.Builder(app, "navigation")
            .setContentTitle("300 m")
            .setContentText("Turn right onto High St")
            .setSubText("12:05 ETA")
            .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            .build()

        service.onNotificationPosted(posted(MapsNotificationProcessor.MAPS_PACKAGE, notification))
        val state = app.navigationRepository.state.value
        // The notification text becomes the first field and the title the second, as the
        // constructor order shows.
        assertEquals(NavigationState("Turn right onto High St", "300 m", "12:05 ETA", NavKind.MANEUVER), state)
        // A large icon on the notification yields a maneuver icon in the state.
        assertNotNull(state!!.maneuverIcon)

        // Removing the notification from the same package clears the state to null.
        service.onNotificationRemoved(posted(MapsNotificationProcessor.MAPS_PACKAGE, notification))
        assertNull(app.navigationRepository.state.value)
    }
}

package com.sybevo.bafflingvision

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.motor.MotorService
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the system's part for MotorService under Robolectric: the service is created before the
 * activity binds it, and [start] delivers the intent the activity passed to startForegroundService.
 */
class MotorServiceRule : TestWatcher() {
    lateinit var controller: ServiceController<MotorService>
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    override fun starting(description: Description) {
        val intent = Intent(app, MotorService::class.java)
        controller = Robolectric.buildService(MotorService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MotorService::class.java), controller.get().onBind(intent),
        )
    }

    /** The service is destroyed after the test, so its link and polling stop with it. */
    override fun finished(description: Description) {
        controller.destroy()
    }

    fun start() {
        val intent = shadowOf(app).nextStartedService
        checkNotNull(intent) { "the activity started no service" }
        controller.withIntent(intent).startCommand(0, 1)
    }

    /** The service's notification, or null when none is posted. */
    fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.singleOrNull()

    fun notificationText(): String? = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}

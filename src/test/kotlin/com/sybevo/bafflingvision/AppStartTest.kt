/*
 * Runs the whole app under Robolectric. MotorServiceRule creates MotorService and registers its
 * binder before the compose rule launches MainNavigationActivity, so the activity binds a live
 * service. Tests that need a motor first store Bafang over USB and start the service with the
 * intent the activity issued. A UsbStandIn then puts a BafangController behind USB for the length
 * of a use block, so clicks on Home's widgets and snackbar can be checked against what the
 * controller received. Every wait advances Compose for up to 10 s, and notifications are read
 * through the rule.
 */
package com.sybevo.bafflingvision

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.screens.AppScreens
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.transport.RecordingShadowUsbManager
import com.sybevo.bafflingvision.transport.UsbStandIn
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.BafangController

/** The app as it starts: the activity, its Application, MotorService and Home. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowUsbManager::class])
class AppStartTest {
    /**
     * Order 0 makes this rule outer, so its starting step registers the service binder before the
     * inner activity rule launches the activity and binds.
     */
    @get:Rule(order = 0)
    val service = MotorServiceRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainNavigationActivity>()

    /**
     * Read through the activity on each use, so it is valid only after the compose rule has
     * launched it.
     */
    private val app get() = compose.activity.application as BafflingVisionApplication

    /**
     * waitUntil advances the Compose clock while polling and throws if the condition still fails
     * after 10 000 ms.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    /**
     * onAllNodes with fetchSemanticsNodes gives an empty list when nothing matches, rather than
     * failing the way onNodeWithText would, so it can be polled.
     */
    private fun shown(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Bafang over USB; with no device attached yet the first connect fails and the bar offers Connect. */
    private fun useBafangOverUsb() = runBlocking {
        // Both settings are written before service.start, so the service's first connect already
        // uses Bafang over USB. No USB device is attached yet, so that connect fails and the
        // Connect action appears.
        app.preferencesRepository.setMotorType(MotorType.BAFANG)
        app.preferencesRepository.setConnectionType(ConnectionType.USB)
    }.also { service.start(); shown("Connect") }

    /** Puts one page of [types] on the active layout, in rows of two 100 dp cards. */
    private fun showWidgets(vararg types: WidgetType) = runBlocking {
        // The active layout's id picks which layout gets its page replaced.
        val id = app.preferencesRepository.userPreferences.first().activeLayoutId
        val layout = app.layoutRepository.loadLayout(id)
        // Cards fill two columns with a 10 dp gap. For example, index 3 gets x = 3 % 2 * 110 = 110
        // and y = 3 / 2 * 110 = 110, which is the second card of the second row.
        val widgets = types.mapIndexed { i, type ->
            DashboardWidget.getNewWidgetByType(type).withCommon(x = i % 2 * 110f, y = i / 2 * 110f, width = 100f, height = 100f)
        }
        // Only one page is saved: the first page, with its widgets replaced. Any further pages of
        // the layout are dropped.
        app.layoutRepository.saveLayout(layout.copy(pages = listOf(layout.pages.first().copy(widgets = widgets))))
        // Loading another layout and back makes the dashboard read the saved one.
        app.preferencesRepository.setActiveLayoutId(if (id == LayoutRepository.DEFAULT_LAYOUT_ID) LayoutRepository.DEFAULT_PORTRAIT_LAYOUT_ID else LayoutRepository.DEFAULT_LAYOUT_ID)
        app.preferencesRepository.setActiveLayoutId(id)
    }

    @Test
    fun startShowsHomeAndPostsTheMotorStatusNotification() {
        // The motor type is not set here, so this start uses whatever the preferences hold by
        // default.
        service.start()
        val layouts = runBlocking { app.layoutRepository.listLayouts() }.map { it.name }
        // containsAll still passes if the list also has other layouts.
        assertTrue(layouts.containsAll(listOf("Default", "Portrait")))
        // The substring match lets the empty-dashboard message carry further text.
        compose.onNodeWithText("No widgets added yet", substring = true).assertExists()
        // The notification is posted asynchronously, so the test waits for its text before looking
        // at the manager.
        waitFor { service.notificationText() != null }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification is posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Motor status", manager.getNotificationChannel(notification.channelId).name)
        assertEquals("Quit", notification.actions.single().title)
    }

    @Test
    fun homeWidgetsReachTheControllerAndTheRecorder() {
        useBafangOverUsb()
        showWidgets(WidgetType.ASSIST_UP, WidgetType.ASSIST_LEVEL, WidgetType.WALK_MODE, WidgetType.RIDE_MODE, WidgetType.RIDE_RECORDING)
        // The speed is set before connecting, so the first polled data already carry it.
        val controller = BafangController().apply { speedKmh = 20.0 }
        UsbStandIn(app, controller).use {
            compose.onNodeWithText("Connect").performClick()
            // Both conditions are needed: a byte on the wire and UiData in the repository, so the
            // widgets have data before they are clicked.
            waitFor { controller.assist != null && app.motorRepository.motorState.value is UiState.UiData }
            // The level-1 byte is kept so the next wait can spot a change without knowing how the
            // protocol encodes levels.
            val levelOneOnWire = controller.assist
            shown("1") // the assist level widget shows the controller's data
            compose.onNodeWithText("+").performClick()
            // The controller records the protocol's byte for each level; walk mode replaces it on the wire.
            waitFor { controller.assist != levelOneOnWire }
            compose.onNodeWithContentDescription("Walk mode off").performClick()
            compose.onNodeWithContentDescription("Sport mode").performClick()
            waitFor { controller.walk == true && controller.restricted == true }
            // Only the "+" click changes the level, from 1 to 2. Walk mode and Sport mode leave it
            // as it is.
            assertEquals(2, app.motorRepository.assistLevel)
        }
        compose.onNodeWithText("Record").performClick()
        shown("Stop")
        compose.onNodeWithText("Stop").performClick()
        // listFiles returns null while the rides directory does not exist, so orEmpty keeps the
        // poll running instead of throwing.
        waitFor { app.filesDir.resolve("rides").listFiles().orEmpty().any { it.name.endsWith(".jsonl.gz") } }
    }

    @Test
    fun menuReachesEachScreenAndBack() {
        // drop(1) skips the first AppScreens entry, so the loop opens only the rest from the menu.
        for (screen in AppScreens.entries.drop(1)) {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText(screen.title).performClick()
            compose.waitForIdle()
            compose.activity.onBackPressedDispatcher.onBackPressed()
            // After each back press the Menu button must be present again before the next screen
            // is opened.
            compose.onNodeWithContentDescription("Menu").assertExists()
        }
        compose.onNodeWithContentDescription("Menu").performClick()
        // About is opened once more, and left open, to check its version text.
        compose.onNodeWithText(AppScreens.About.title).performClick()
        compose.onNodeWithText("Version 1.1").assertExists()
    }

    @Test
    fun snackbarConnectsAndDisconnectsAndAFaultShowsTheOverlay() {
        useBafangOverUsb()
        // The status byte is set before connecting, so the first frame already carries the fault.
        val controller = BafangController().apply { speedKmh = 20.0; status = 0x21 }
        UsbStandIn(app, controller).use {
            compose.onNodeWithText("Connect").performClick()
            waitFor { app.motorRepository.motorState.value is UiState.UiData }
            // The fault is expected to show as the hex text of the status value.
            shown("0x21")
            compose.onNodeWithText("ERROR").assertExists()
            compose.onNodeWithText("Disconnect").performClick()
            // After Disconnect the repository's state must leave UiData.
            waitFor { app.motorRepository.motorState.value !is UiState.UiData }
        }
    }

    @Test
    fun notificationFollowsTheDataAndQuitEndsTheServiceAfterSavingTheOdometer() {
        useBafangOverUsb()
        val controller = BafangController().apply { speedKmh = 30.0 }
        UsbStandIn(app, controller).use {
            compose.onNodeWithText("Connect").performClick()
            // The loop keeps its own deadline because each pass has to advance both the main
            // looper and Compose.
            val deadline = System.currentTimeMillis() + 10_000
            // Rides until the notification shows the speed and some distance is covered.
            while (service.notificationText()?.startsWith("30.0 km/h") != true || app.rideDataRecorder.lastTotalDistanceKm <= 0.0) {
                check(System.currentTimeMillis() < deadline) { "notification: ${service.notificationText()}" }
                // idleFor moves the main looper's clock on so delayed posts run. The sleep gives
                // coroutines on other threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.waitForIdle()
                Thread.sleep(100)
            }
            // The shadow gives back the intent inside the Quit action's PendingIntent, and it is
            // delivered as a second start command with startId 2; the rule's first start used 1.
            val quit = shadowOf(service.notification()!!.actions.single().actionIntent).savedIntent
            service.controller.withIntent(quit).startCommand(0, 2)
        }
        // Quit must stop the service by itself, remove its notification and persist a distance
        // above zero.
        assertTrue(shadowOf(service.controller.get()).isStoppedBySelf)
        assertEquals(null, service.notificationText())
        assertTrue(runBlocking { app.preferencesRepository.userPreferences.first().savedDistance } > 0.0)
    }
}

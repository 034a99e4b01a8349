package com.sybevo.bafflingvision

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.transport.BleStandIn
import com.sybevo.bafflingvision.transport.RecordingShadowUsbManager
import com.sybevo.bafflingvision.transport.UsbStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import standin.BafangController
import standin.NrfProxyBoard

/**
 * The README's start command, not a test: launches MainNavigationActivity under Robolectric, the
 * app's Android host, lets it run and prints what Home shows and the motor status notification.
 * `-Dmotor=usb` or `-Dmotor=ble` first attaches a Bafang controller stand-in over USB or through the
 * nrfProxy BLE board; `-Dseconds=N` sets how long the app runs (default 5).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowUsbManager::class])
class AppStart {
    @get:Rule(order = 0)
    val service = MotorServiceRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainNavigationActivity>()

    @Test
    fun run() {
        val app = compose.activity.application as BafflingVisionApplication
        val controller = BafangController().apply { speedKmh = 24.0; currentA = 8.0 }
        val device = when (System.getProperty("motor", "none")) {
            "usb" -> useBafang(app, ConnectionType.USB).let { UsbStandIn(app, controller) }
            "ble" -> useBafang(app, ConnectionType.BLUETOOTH_LE).let { BleStandIn(app, NrfProxyBoard(controller, BLE_ADDRESS)) }
            else -> null
        }
        service.start()
        // For example, -Dseconds=3 sets until to now plus 3000 ms. A value that is not a whole
        // number makes toLong throw before the loop starts.
        val until = System.currentTimeMillis() + System.getProperty("seconds", "5").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            // Main-looper time runs with the wall clock, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(100)
        }
        println("== Home shows:")
        texts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        // Any UiData is printed only as "streaming data"; every other state is printed through its
        // toString.
        println("== Motor link: ${app.motorRepository.motorState.value.let { if (it is UiState.UiData) "streaming data" else it.toString() }}")
        println("== Notification: ${service.notificationText()}")
        device?.close()
    }

    private fun useBafang(app: BafflingVisionApplication, connection: ConnectionType) = runBlocking {
        app.preferencesRepository.setMotorType(MotorType.BAFANG)
        app.preferencesRepository.setConnectionType(connection)
        if (connection == ConnectionType.BLUETOOTH_LE) app.preferencesRepository.setBleDevice(BLE_ADDRESS, "nrfProxy-BV")
    }

    /**
     * Works depth first: a node's own text and content description come first, with blank strings
     * dropped, followed by the strings from each child in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() } + node.children.flatMap(::texts)

    private companion object {
        const val BLE_ADDRESS = "C0:FF:EE:00:00:01"
    }
}

package com.sybevo.bafflingvision.motor

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.bafang.BafangMotorUART
import com.sybevo.bafflingvision.motor.config.AssistLevelConfig
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.FakePreferencesRepository
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.tongsheng.TongshengTsdz2MotorUART
import com.sybevo.bafflingvision.tongsheng.TongshengTsdz8MotorUART
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import com.sybevo.bafflingvision.transport.BleDeviceScanner
import com.sybevo.bafflingvision.transport.BleSerialLink
import com.sybevo.bafflingvision.transport.BleStandIn
import com.sybevo.bafflingvision.transport.ProtocolDebugCapture
import com.sybevo.bafflingvision.transport.RecordingShadowUsbManager
import com.sybevo.bafflingvision.transport.SerialLink
import com.sybevo.bafflingvision.transport.UsbSerialLink
import com.sybevo.bafflingvision.transport.UsbStandIn
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.BafangController
import standin.MotorController
import standin.NrfProxyBoard
import standin.OsfController
import standin.TongshengController

/**
 * Each motor type against its stand-in controller, over USB or the nrfProxy BLE board, joined as
 * motor/MotorService joins them: link and protocol class per motor type, then MotorRepository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RecordingShadowUsbManager::class])
class MotorLinkTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The startup assist level comes from this profile, which is why each test starts at level 1.
     */
    private val preferences = FakePreferencesRepository(
        UserPreferences(profiles = mapOf(MotorProfileType.STANDARD to MotorProfile())), // startup assist 1
    )
    /**
     * persistDistance does nothing, so no odometer value is written anywhere.
     */
    private val repository = MotorRepository(
        scope, preferences.userPreferences, RideDataRecorder(preferences.userPreferences, scope, persistDistance = {}),
    )
    private val devices = mutableListOf<AutoCloseable>()
    /**
     * Set by join or directly by a test, so that tearDown can stop the motor.
     */
    private var motor: MotorCommunicationInterface? = null

    @After
    fun tearDown() {
        // Monitoring is stopped before the link is disconnected and the motor destroyed.
        motor?.run { stopMonitoring(); disconnect(); destroy() }
        devices.forEach { it.close() }
        scope.cancel()
    }

    @Test
    fun bafangOverUsb() {
        // riding sets the shared speed, current, voltage, battery and torque values that
        // assertRiding expects.
        val controller = BafangController().apply(::riding)
        devices += UsbStandIn(context, controller)
        join(MotorType.BAFANG, usbLink(MotorType.BAFANG))
        val ui = ride()
        assertRiding(ui, battery = 75, milliVolts = 52_400)
        // Bafang puts the level on the wire as 2n-1: level 1 sends 1, 3 sends 5 and 2 sends 3. Eco
        // must set both the restricted flag and a 25 km/h limit.
        controlsReach(controller, assistOnWire = { 2 * it - 1 }) { eco ->
            controller.restricted == eco && controller.speedLimitKmh == 25
        }
    }

    @Test
    fun tsdz2OverUsb() {
        val controller = TongshengController(tsdz8 = false).apply(::riding)
        devices += UsbStandIn(context, controller)
        join(MotorType.TSD_FACTORY_Z2, usbLink(MotorType.TSD_FACTORY_Z2))
        // TSDZ2 reports no pack voltage, so milliVolts is 0 and the power uses 48 V: 10.5 * 48 =
        // 504 W.
        assertRiding(ride(), battery = 75, milliVolts = 0)
        // Here Eco appears only as a 25 km/h speed limit, and 0 otherwise.
        controlsReach(controller, assistOnWire = { it }) { eco -> controller.speedLimitKmh == if (eco) 25 else 0 }
    }

    @Test
    fun tsdz8OverUsbWithItsBmsBlock() {
        val controller = TongshengController(tsdz8 = true).apply(::riding)
        devices += UsbStandIn(context, controller)
        join(MotorType.TSD_FACTORY_Z8, usbLink(MotorType.TSD_FACTORY_Z8))
        val ui = ride()
        assertRiding(ui, battery = 75, milliVolts = 52_400)
        // TSDZ8 data carry an extended block, which the cast requires to be Tsdz8BmsData.
        val bms = ui.extended as Tsdz8BmsData
        assertEquals(listOf(75, 97, 298, 42), listOf(bms.stateOfChargePercent, bms.stateOfHealthPercent, bms.batteryTemperatureKelvin, bms.chargeCycles))
        controlsReach(controller, assistOnWire = { it }) { eco -> controller.speedLimitKmh == if (eco) 25 else 0 }
    }

    @Test
    fun osfOverUsbAfterItsHandshake() {
        val controller = OsfController().apply(::riding)
        devices += UsbStandIn(context, controller)
        join(MotorType.TSD_TSDZ2_48V_OSF, usbLink(MotorType.TSD_TSDZ2_48V_OSF))
        // The OSF data give a voltage but no battery percent, so battery is 0.
        assertRiding(ride(), battery = 0, milliVolts = 52_400)
        assertEquals(2194, controller.configuredWheelMm) // 27.5 in, from the configuration frame
        // The POWER assist factors of TsdOsfSettings' levels 1-5, level 5's 300 capped to its byte.
        controlsReach(controller, assistOnWire = { listOf(50, 100, 150, 250, 255)[it - 1] }) { eco ->
            controller.speedLimitKmh == if (eco) 25 else 0
        }
        // controlsReach leaves the level at 2, so level 5 is set afresh to check the capped byte.
        repository.assistLevel = 5
        until { controller.assist == 255 }
    }

    @Test
    fun osfSettingsGiveTheirConfigValues() {
        // The rider's torque offset adjust is sent, not the fixed calibration offset beside it.
        assertEquals(10, TsdOsfSettings(usingTorqueCalibration = false, uiTorqueSensorOffsetAdjust = 10).torqueSensorADCOffsetAdjust)
    }

    @Test
    fun bafangMonitoringRestartedAtOnceKeepsOnePollLoop() {
        devices += UsbStandIn(context, BafangController().apply(::riding))
        // This motor gets its own scope, so the scope's job tree holds only this motor's
        // coroutines.
        val motorScope = CoroutineScope(SupervisorJob())
        motor = BafangMotorUART(usbLink(MotorType.BAFANG), preferences, motorScope).also {
            repository.onServiceConnected(ServiceHandle(it))
        }
        ride()
        // single() takes the motor's one top-level job, and its children count the loops running
        // under it.
        val motorJob = motorScope.coroutineContext.job.children.single()
        val running = motorJob.children.count()
        repository.stopMonitoring()
        // Monitoring restarts straight after the stop, while the old poll loop is still in its
        // delay.
        repository.startMonitoring()
        // The loop that stop left in its delay ends, so one poll loop runs as before.
        until { motorJob.children.count() == running }
        motorScope.cancel()
    }

    @Test
    fun usbDisconnectDuringAReadStaysDisconnected() {
        devices += UsbStandIn(context, BafangController().apply(::riding))
        val link = usbLink(MotorType.BAFANG)
        // The connect is synchronous, so the link must already be Ready.
        link.connect()
        assertEquals(UiState.Ready, link.uiState.value)
        // The controller answers only requests, so this read waits until the disconnect ends it.
        val reader = Thread { runCatching { link.read(ByteArray(8), 500) } }.apply { start() }
        // The sleep lets the reader block inside read before the disconnect.
        Thread.sleep(100)
        link.disconnect()
        reader.join()
        // Four seconds of main-looper time let any delayed state update run, so the assertion
        // would catch a late move away from Disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(UiState.Disconnected, link.uiState.value)
    }

    @Test
    fun bafangOverNrfProxyBleThroughLossAndReconnect() {
        val controller = BafangController().apply(::riding)
        val board = BleStandIn(context, NrfProxyBoard(controller, "C0:FF:EE:00:00:01")).also { devices += it }
        // Settings' device picker: the board is found by its advertisement and stored.
        val scanner = BleDeviceScanner(context)
        assertTrue(scanner.startScan())
        val found = scanner.devices.value.single()
        scanner.stopScan()
        assertEquals("nrfProxy-BV" to "C0:FF:EE:00:00:01", found.name to found.address)
        val stored = runBlocking {
            // The connection type and the device are stored first, and the link is built from the
            // stored values, as Settings would leave them.
            preferences.setConnectionType(ConnectionType.BLUETOOTH_LE)
            preferences.setBleDevice(found.address, found.name)
            preferences.userPreferences.first()
        }
        join(MotorType.BAFANG, BleSerialLink(context, stored.bleDeviceAddress, stored.bleDeviceName, null))

        assertRiding(ride(), battery = 75, milliVolts = 52_400) // pairs on the way to Ready
        repository.assistLevel = 4
        // Level 4 sends 7 on the wire, by the 2n-1 mapping used in bafangOverUsb.
        until { controller.assist == 7 }

        board.dropConnection()
        // The loss message names the device as it was stored from the scan.
        until { (repository.motorState.value as? UiState.Reconnecting)?.message == "Bluetooth connection to nrfProxy-BV lost" }
        controller.speedKmh = 18.0
        // The speed is compared within a range because the value is a Double decoded from the
        // wire.
        until { (repository.motorState.value as? UiState.UiData)?.motorUiState?.speed?.let { it in 17.9..18.1 } == true }
    }

    @Test
    fun bafangConfigReadThenWriteRoundTrip() {
        val controller = BafangController().apply(::riding)
        devices += UsbStandIn(context, controller)
        join(MotorType.BAFANG, usbLink(MotorType.BAFANG))
        ride()

        // The cast fails the test if the read gives anything other than Success.
        val read = runBlocking { repository.readMotorConfig() } as MotorConfigReadResult.Success
        assertEquals("1.7.2", read.firmwareVersion)
        assertEquals(30, read.config.maxCurrentAmps)
        assertEquals(AssistLevelConfig(targetCurrentPercent = 30, maxSpeedPercent = 100), read.config.levels[3])
        val changed = read.config.copy(
            maxCurrentAmps = 25,
            levels = read.config.levels.toMutableList().apply { set(3, AssistLevelConfig(45, 80)) },
        )
        // Changing the maximum current from 30 to 25 A is what makes ampsChanged true.
        assertEquals(MotorConfigWriteResult.Success(ampsChanged = true), runBlocking { repository.writeMotorConfig(changed) })
        // The controller's stored config has the new amps in its byte at index 1.
        assertEquals(25, controller.config[1].toInt())
        // Reading back the whole config checks that every changed field was written, including
        // level 3.
        assertEquals(changed, (runBlocking { repository.readMotorConfig() } as MotorConfigReadResult.Success).config)
        // Polling resumes after the config session.
        controller.speedKmh = 12.0
        until { (repository.motorState.value as? UiState.UiData)?.motorUiState?.speed?.let { it in 11.9..12.1 } == true }
    }

    @Test
    fun protocolCaptureLogsTheUsbExchange() {
        val dir = Files.createTempDirectory("serial-capture").toFile()
        val capture = ProtocolDebugCapture(dir)
        // Capture is turned on before joining, so the whole exchange from connect onward is
        // logged.
        capture.updateConfig(true, null, MotorType.TSD_FACTORY_Z2.displayValue, 48)
        devices += UsbStandIn(context, TongshengController(tsdz8 = false).apply(::riding))
        join(MotorType.TSD_FACTORY_Z2, usbLink(MotorType.TSD_FACTORY_Z2, capture))
        ride()
        capture.close()

        // Each kind has exactly one file. Everything up to " USB " is cut from each line, and the
        // lines are joined, so frames split over lines can be matched as one text.
        fun logged(kind: String) = dir.listFiles { f -> f.name.startsWith("serial-$kind-") }!!.single()
            .readLines().joinToString("") { it.substringAfter(" USB ") }
        // Display frame: assist 1, wheel 28 in, no speed limit; controller frame: 9 bars, motor
        // active, 30 torque, 10.5 A, no error.
        assertTrue(logged("tx").contains("59 80 00 1C 00 00 F5 "))
        assertTrue(logged("rx").contains("43 09 04 1E 69 00 "))
        dir.deleteRecursively()
    }

    @Test
    fun usbErrorPermissionLossAndReconnect() {
        join(MotorType.TSD_FACTORY_Z8, usbLink(MotorType.TSD_FACTORY_Z8))
        repository.connect()
        until { repository.motorState.value == UiState.ConnectionError("No USB devices found.") }

        // With permitted = false the device is present, but connect stops at NoPermission.
        val usb = UsbStandIn(context, TongshengController(tsdz8 = true).apply(::riding), permitted = false)
        devices += usb
        repository.connect()
        until { repository.motorState.value == UiState.NoPermission }
        // The system's answer to the permission request.
        usbManager.grantPermission(usb.device)
        context.sendBroadcast(
            Intent("com.sybevo.bafflingvision.USB_PERMISSION").setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, usb.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true),
        )
        until { repository.motorState.value == UiState.Ready }
        repository.startMonitoring()
        until { repository.motorState.value is UiState.UiData }

        usb.unplug()
        // After the unplug, the state is first a lost-connection message and then repeated
        // searches that find no device, until plugIn lets the data come back.
        until { (repository.motorState.value as? UiState.Reconnecting)?.message?.startsWith("USB connection lost") == true }
        until { repository.motorState.value == UiState.Reconnecting("No USB devices found.") }
        usb.plugIn()
        until { repository.motorState.value is UiState.UiData }
    }

    /** Builds the link's protocol class as motor/MotorService does and binds it to the repository. */
    private fun join(type: MotorType, link: SerialLink) {
        runBlocking { preferences.setMotorType(type) }
        // The when covers every MotorType, and all three OSF variants share one protocol class.
        val motor = when (type) {
            MotorType.TSD_FACTORY_Z8 -> TongshengTsdz8MotorUART(link, preferences, scope)
            MotorType.TSD_FACTORY_Z2 -> TongshengTsdz2MotorUART(link, preferences, scope)
            MotorType.TSD_TSDZ8_OSF, MotorType.TSD_TSDZ2_36V_OSF, MotorType.TSD_TSDZ2_48V_OSF ->
                TongshengOSFMotorUART(link, preferences, scope)
            MotorType.BAFANG -> BafangMotorUART(link, preferences, scope)
        }
        // Stored so that tearDown stops, disconnects and destroys it.
        this.motor = motor
        repository.onServiceConnected(ServiceHandle(motor))
    }

    /** USB link at the protocol's baud rate, as MotorService builds it. */
    private fun usbLink(type: MotorType, capture: ProtocolDebugCapture? = null): SerialLink {
        // Factory Tongsheng types run at 9600 baud, Bafang at 1200, and every other type, the OSF
        // ones, at 19200.
        val baud = when (type) {
            MotorType.TSD_FACTORY_Z8, MotorType.TSD_FACTORY_Z2 -> 9600
            MotorType.BAFANG -> 1200
            else -> 19200
        }
        return UsbSerialLink(usbManager, context, baud, capture)
    }

    /** Connects as Home does (connect, then monitor on Ready) and returns the first live data. */
    private fun ride(): MotorUiState {
        repository.connect()
        until { repository.motorState.value == UiState.Ready }
        repository.startMonitoring()
        var ui: MotorUiState? = null
        // takeIf skips any UiData whose speed is still 0, so the result is the first frame that
        // reflects riding.
        until { ui = (repository.motorState.value as? UiState.UiData)?.motorUiState?.takeIf { it.speed > 0 }; ui != null }
        return ui!!
    }

    private fun riding(controller: MotorController) = controller.run {
        speedKmh = 25.0
        currentA = 10.5
        voltageV = 52.4
        batteryPercent = 75
        torqueNm = 30
    }

    private fun assertRiding(ui: MotorUiState, battery: Int, milliVolts: Int) {
        assertEquals(25.0, ui.speed, 0.1)
        assertEquals(10.5, ui.amps, 0.01)
        // Power is amps times the pack voltage, or the configured 48 V where the protocol has none.
        assertEquals(10.5 * (if (milliVolts > 0) milliVolts / 1000.0 else 48.0), ui.watts, 0.5)
        assertEquals(battery, ui.battery)
        assertEquals(milliVolts, ui.batteryVoltageMilliVolts)
        // Level 1 is the startup assist of the STANDARD profile set up in preferences.
        assertEquals(1, ui.assistLevel)
    }

    /** Assist up and down, walk mode and Eco/Sport, as the widgets set them, reach the controller. */
    private fun controlsReach(controller: MotorController, assistOnWire: (Int) -> Int, ecoOnWire: (Boolean) -> Boolean) {
        // The first wait confirms the startup level is on the wire before any change.
        until { controller.assist == assistOnWire(1) }
        repository.assistLevel = 3
        until { controller.assist == assistOnWire(3) }
        repository.assistLevel = 2
        until { controller.assist == assistOnWire(2) }
        repository.walkMode = true
        until { controller.walk == true }
        repository.walkMode = false
        until { controller.walk == false }
        // ecoOnWire is called with the expected mode, so each protocol supplies its own check of
        // the controller's fields.
        repository.restrictedMode = true
        until { ecoOnWire(true) }
        repository.restrictedMode = false
        until { ecoOnWire(false) }
    }

    /** Runs the main looper in step with the clock until [condition] holds (10 s at most). */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; motor state ${repository.motorState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

/** Forwards every MotorServiceHandle member to the motor, as motor/MotorService does. */
private class ServiceHandle(private val motor: MotorCommunicationInterface) :
    MotorServiceHandle, MotorCommunicationInterface by motor {
    /**
     * The two config calls are forwarded by hand; the class delegates only
     * MotorCommunicationInterface to motor.
     */
    override suspend fun readMotorConfig() = motor.readMotorConfig()
    override suspend fun writeMotorConfig(config: MotorConfig) = motor.writeMotorConfig(config)
}

/*
 * Drives the Settings screen under Robolectric and checks that choices made through its dropdowns,
 * switches, text fields and device pickers reach PreferencesRepository, read back through
 * DataStore. Every test composes the screen with show over the shared repo, then edits it through
 * pick, toggle and waitFor. These helpers wait in real time until the screen reflects the new
 * value, because DataStore writes on the IO scope rather than the test thread. Bluetooth scan
 * results and the notification-listener setting come from Robolectric shadows, and motor config
 * goes through a local MotorServiceHandle implementation. The scope is cancelled and the listener
 * setting cleared after each test.
 */
package com.sybevo.bafflingvision.screens

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.MotorRepository
import com.sybevo.bafflingvision.motor.MotorServiceHandle
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.motor.config.defaultMotorConfig
import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.preferences.StartupOrientation
import com.sybevo.bafflingvision.preferences.ThemeMode
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.turnbyturn.NotificationAccess
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.viewmodels.MotorViewModel
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel
import com.sybevo.bafflingvision.widgets.ui.RegisterComponentActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(RegisterComponentActivity()).around(compose)

    /**
     * The DataStore runs on this scope. SupervisorJob keeps one failed child from cancelling the
     * rest, and tearDown cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because tmp.root throws until the TemporaryFolder rule has created its folder, which
     * happens only once the test is running.
     */
    private val repo by lazy {
        PreferencesRepository(PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "user.preferences_pb") })
    }

    @After fun tearDown() {
        scope.cancel()
        // NotificationManagerCompat keeps the last listener list it read while the setting is unset.
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        // Reading once after clearing lets the cached listener list pick up the empty setting, so
        // access granted in one test does not carry into the next.
        NotificationAccess.isGranted(app)
    }

    /**
     * Blocks for the first value the flow emits, which is the current stored preferences, so each
     * call sees writes that have already reached DataStore.
     */
    private fun prefs() = runBlocking { repo.userPreferences.first() }

    /** The Settings screen as the navigation wrapper shows it, over [repo]. */
    private fun show(motorViewModel: MotorViewModel? = null) {
        // Each call builds a new view model over the same repo, so anything stored before show,
        // such as setMotorType, is what the screen starts from.
        val viewModel = PreferencesViewModel(repo)
        compose.setContent {
            BafflingVisionTheme(darkTheme = false) {
                SettingsScreen(rememberNavController(), preferencesViewModel = viewModel, motorViewModel = motorViewModel)
            }
        }
    }

    /** Waits in real time: DataStore writes its file on its own thread. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 s. Each round sleeps 10 ms and then lets Compose settle, so
        // recompositions caused by the new DataStore value land before the condition is checked
        // again.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException with "timed out", failing the test instead of
            // hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    /**
     * Passes once at least one node matches. fetchSemanticsNodes returns an empty list instead of
     * throwing when nothing matches yet.
     */
    private fun waitForNode(matcher: SemanticsMatcher) = waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A text field, editable or read-only as the dropdowns' are. */
    private val field = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)

    /**
     * Opens the [index]th dropdown showing [current], picks [option] and waits until the field
     * shows [shows], so the next edit starts from the stored settings.
     */
    private fun pick(current: String, option: String, index: Int = 0, shows: String? = option) {
        // Several fields can show the same text, so index chooses among them in tree order. For
        // example, pick("50", "120", index = 1) opens the second field that reads 50.
        compose.onAllNodes(field and hasText(current))[index].performScrollTo().performClick()
        // Matching only inside a popup keeps the closed field, which can show the same text, from
        // being clicked instead of the menu entry.
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        // Callers pass shows = null when the choice does not leave the field showing it, as when
        // Bluetooth LE opens the device picker.
        if (shows != null) waitForNode(field and hasText(shows))
    }

    /** Flips the [index]th switch and waits until it shows the stored state. */
    private fun toggle(index: Int) {
        // Re-fetched on each use because recomposition replaces the semantics node, so a node
        // captured before the click could be stale.
        fun node() = compose.onAllNodes(isToggleable())[index]
        // The expected state is the opposite of what the switch shows, judged before the click.
        val next = if (isOn().matches(node().fetchSemanticsNode())) isOff() else isOn()
        node().performScrollTo().performClick()
        waitFor { next.matches(node().fetchSemanticsNode()) }
    }

    @Test
    fun generalSettingsArePersistedAndAZeroVoltageIsRejected() {
        show()
        // Eco power is offered for the factory motors only; the profile's power field comes first.
        pick("50", "120", index = 1)
        pick("Tongsheng TSDZ8", "Bafang BBS02/BBSHD")
        pick("Metric", "Imperial")
        // The voltage field is the node that has a set-text action and also matches "V".
        val voltage = compose.onNode(hasSetTextAction() and hasText("V"))
        voltage.performScrollTo().performTextReplacement("52")
        // Waiting for 52 to be stored before the zero and empty entries lets the final assertion
        // show that those entries left 52 in place.
        waitFor { prefs().batteryVoltage == 52 }
        // Zero and an empty field are not stored.
        voltage.performTextReplacement("0")
        // Neither entry is awaited. The picks that follow each wait on their own field, and 52 in
        // the final list shows neither entry replaced the stored voltage.
        voltage.performTextReplacement("")
        pick("Auto", "Dark")
        pick("Follow phone orientation", "Portrait")
        pick("1", "3")
        pick("27.5 inches", "29 inches")
        // Every pick above waited for its field to update, so one snapshot holds all eight values.
        val p = prefs()
        // Comparing lists puts all eight settings in one assertion, so a failure prints every
        // stored value at once.
        assertEquals(
            listOf(120, MotorType.BAFANG, DisplayUnit.IMPERIAL, 52, ThemeMode.DARK, StartupOrientation.PORTRAIT, 3, 29.0),
            listOf(p.ecoMaxPower, p.motorType, p.displayUnit, p.batteryVoltage, p.themeMode, p.startupOrientation, p.startupAssistLevel, p.wheelSize),
        )
    }

    @Test
    fun bafangSectionProfileLimitsAndEcoModeArePersisted() {
        // Stored before show so the screen opens with the Bafang section.
        runBlocking { repo.setMotorType(MotorType.BAFANG) }
        show()
        pick("Not used", "Power")
        pick("bbs-fw (open source)", "Stock Bafang")
        pick("5", "9")
        // The profile's "Enable speed limit" is the first switch.
        toggle(0)
        // The profile's max speed goes from 100 to 30 here, and its power from 50 to 250 on the
        // next line. The STANDARD profile assertion checks both.
        pick("100", "30")
        pick("50", "250")
        // Picking Eco and then an Eco speed of 20 are checked below as startupRestricted true and
        // ecoMaxSpeed 20.
        pick("Sport", "Eco")
        pick("25", "20")
        val p = prefs()
        assertEquals(MotorProfile(maxSpeedEnabled = true, maxSpeed = 30, maxPower = 250), p.profiles[MotorProfileType.STANDARD])
        assertEquals(true to 20, p.startupRestricted to p.ecoMaxSpeed)
        assertEquals(
            BafangSettings(BafangSettings.AssistLevels.NINE, BafangSettings.FirmwareVariant.STOCK, BafangSettings.RangeFieldContent.POWER),
            runBlocking { repo.bafangSettings.first() },
        )
    }

    @Test
    fun osfSectionIsPersistedAndOffersOnlyBoostFactorsItsByteHolds() {
        // With the OSF motor type stored first, the screen opens on the OSF section showing 48V,
        // which is changed to 36V.
        runBlocking { repo.setMotorType(MotorType.TSD_TSDZ2_48V_OSF) }
        show()
        pick("48V", "36V")
        toggle(0) // Advanced
        toggle(1) // Startup Boost
        // The unweighted ADC value further down also reads 150.
        compose.onAllNodes(field and hasText("150"))[0].performScrollTo().performClick()
        // A torque factor of 300 is not offered, since it cannot fit the single byte the setting
        // is stored in.
        compose.onNode(hasText("300") and hasAnyAncestor(isPopup())).assertDoesNotExist()
        compose.onNode(hasText("250") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        waitForNode(field and hasText("250"))
        val osf = runBlocking { repo.osfSettings.first() }
        assertEquals(BatteryVoltage.BATTERY_VOLTAGE_36, osf.batteryVoltage)
        assertEquals(true to true, osf.advancedSettingsEnabled to osf.featureFlags.startupBoostEnabled)
        // The factor is stored as a byte, so 250 reads back as -6 when signed. Masking with 0xFF
        // recovers 250.
        assertEquals(250, osf.startupBoostTorqueFactor.toInt() and 0xFF)
    }

    @Test
    fun devicePickersSetTheMotorsBleDeviceAndTheHeartRateStrap() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants what the picker's scan needs and enables the shadow adapter so scans can return
        // the results added below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Advertisements: the nrfProxy's name and manufacturer tag, the strap's 0x180D service.
        advertise(adapter, "AA:BB:CC:DD:EE:01", "nrfProxy-1".toAd(0x09) + byteArrayOf(5, 0xFF.toByte(), -1, -1, 0x4E, 0x50))
        advertise(adapter, "AA:BB:CC:DD:EE:02", "Strap".toAd(0x09) + byteArrayOf(3, 0x03, 0x0D, 0x18))
        show()
        // shows = null because choosing Bluetooth LE opens the device picker instead of leaving
        // the field visible.
        pick("USB", "Bluetooth LE", shows = null)
        compose.onNodeWithText("Select Bluetooth Device").assertExists()
        // The strap is left out of the motor's picker, so nrfProxy-1 is the only device to pick.
        compose.onNodeWithText("Strap").assertDoesNotExist()
        compose.onNodeWithText("nrfProxy-1").performClick()
        // The "Bluetooth Device" row appears once the choice is stored, so the preference checks
        // that follow read settled values.
        waitForNode(hasText("Bluetooth Device"))
        assertEquals(ConnectionType.BLUETOOTH_LE, prefs().connectionType)
        assertEquals("AA:BB:CC:DD:EE:01" to "nrfProxy-1", prefs().let { it.bleDeviceAddress to it.bleDeviceName })

        // Pair opens a second picker for the heart-rate strap.
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        compose.onNodeWithText("Strap").performClick()
        waitForNode(hasText("Forget heart-rate monitor"))
        assertEquals("AA:BB:CC:DD:EE:02", prefs().hrDeviceAddress)
        // Forgetting clears hrDeviceAddress and brings the Pair button back.
        compose.onNodeWithText("Forget heart-rate monitor").performScrollTo().performClick()
        waitForNode(hasText("Pair"))
        assertEquals(null, prefs().hrDeviceAddress)

        // Switching back to USB leaves the field showing USB, so pick waits as usual here.
        pick("Bluetooth LE", "USB")
        assertEquals(ConnectionType.USB, prefs().connectionType)
    }

    /**
     * Builds one advertisement structure: a length byte that counts the type byte plus the text,
     * then the type, then the UTF-8 text. For example, "Strap" gives 6, 0x09 and five bytes.
     */
    private fun String.toAd(type: Int) = byteArrayOf((length + 1).toByte(), type.toByte()) + toByteArray()

    /**
     * The ScanResult constructor used below is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun advertise(adapter: android.bluetooth.BluetoothAdapter, address: String, ad: ByteArray) {
        // Wraps the raw bytes in a ScanResult with an RSSI of -60 and the current timestamp. The
        // shadow scanner then reports it to scans the screen starts.
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(ad), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    @Test
    fun notificationAccessRowAndProtocolCapture() {
        show()
        compose.onNodeWithText("Notification access needed").performScrollTo()
        // Grant should open the system notification-listener settings. The check reads the next
        // activity Robolectric recorded as started.
        compose.onNodeWithText("Grant").performClick()
        assertEquals(
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(compose.activity).nextStartedActivity.action,
        )
        // The rider enables the listener there and comes back.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Enables a listener under this app's package, as the rider would on that settings page.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.Listener")
        // Taking the activity to STARTED and back to RESUMED acts as a return from settings, after
        // which the row shows access as granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Notification access granted").assertExists()

        // The capture switch is the last one on the page.
        toggle(compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size - 1)
        // Unlimited is stored as a null duration, as the assertion checks.
        pick("30 s", "Unlimited")
        assertEquals(true to null, prefs().let { it.protocolDebugCaptureEnabled to it.protocolDebugCaptureSeconds })
    }

    /** The motor service's side of MotorServiceHandle for a connected bbs-fw controller. */
    private class BbsFwController(private val stored: MotorConfig) : MotorServiceHandle {
        var written: MotorConfig? = null
        override val motorState = flowOf<UiState>(UiState.Ready)
        override fun connect() {}
        override fun disconnect() {}
        override var walkMode = false
        override var restrictedMode = false
        override var lights = false
        override var assistLevel = 0
        override fun startMonitoring() {}
        override fun stopMonitoring() {}
        override suspend fun readMotorConfig() = MotorConfigReadResult.Success("1.3.0", stored)
        override suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult {
            written = config
            return MotorConfigWriteResult.Success(ampsChanged = config.maxCurrentAmps != stored.maxCurrentAmps)
        }
    }

    @Test
    fun assistLevelsTabReadsAndWritesTheControllerConfig() {
        runBlocking { repo.setMotorType(MotorType.BAFANG) }
        // A stored max current of 25 means the later edit to 28 makes ampsChanged true.
        val stored = defaultMotorConfig(MotorType.BAFANG).copy(maxCurrentAmps = 25)
        val controller = BbsFwController(stored)
        // The motor repository shares the test scope and the stored preferences, and
        // persistDistance does nothing.
        val motor = MotorRepository(scope, repo.userPreferences, RideDataRecorder(repo.userPreferences, scope, persistDistance = {}))
        // Hands the controller to the repository as a connected service, which the screen reports
        // as "Controller connected.".
        motor.onServiceConnected(controller)
        show(MotorViewModel(motor))
        // The controller's assist levels are on the second page of the screen.
        compose.onNodeWithContentDescription("Go to page 2").performClick()
        waitForNode(hasText("Controller connected."))

        compose.onNodeWithText("Read from controller").performClick()
        compose.onNodeWithText("Loaded values from controller (firmware 1.3.0).").assertExists()
        // Reading from the controller also stores the config under BAFANG in the repo. The test
        // waits for it because DataStore writes asynchronously.
        waitFor { runBlocking { repo.motorConfig(MotorType.BAFANG).first() } == stored }
        compose.onNodeWithContentDescription("Max current").assert(hasText("25"))

        compose.onNodeWithContentDescription("Max current").performTextReplacement("28")
        compose.onNodeWithContentDescription("Level 1 current percent").performScrollTo().performTextReplacement("40")
        compose.onNodeWithText("Write to controller").performScrollTo().performClick()
        // Write to controller asks for confirmation, and this Write button confirms it.
        compose.onNodeWithText("Write").performClick()
        // The power-cycle notice shows because the controller reported ampsChanged for the change
        // from 25 to 28 amps.
        compose.onNodeWithText("Saved to controller. Power-cycle the controller to apply the new max current.").assertExists()
        assertEquals(28, controller.written?.maxCurrentAmps)
        // Entry 1 of written.levels carries the 40 typed into the Level 1 field.
        assertEquals(40, controller.written?.levels?.get(1)?.targetCurrentPercent)
    }
}

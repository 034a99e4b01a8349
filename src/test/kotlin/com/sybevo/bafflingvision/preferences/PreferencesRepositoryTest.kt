/*
 * Checks that a PreferencesRepository backed by a DataStore file in a per-test temporary folder
 * reads back its defaults when fresh and returns every value its setters write. The repository is
 * built lazily, on first use inside a test, and every read goes through prefs(), which blocks for
 * the first emission of userPreferences. Writes run inside runBlocking, so they have finished
 * before the next read starts. The DataStore runs in its own scope, which is cancelled after each
 * test.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART.TSDMotorModes
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    /**
     * The rule creates tmp.root before each test and deletes it afterwards, so each test gets its
     * own empty store file and no stored values carry over.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The DataStore does its work in this scope; SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the repository and its store are made inside a test, after the rule has created
     * tmp.root.
     */
    private val repo by lazy {
        PreferencesRepository(PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "user.preferences_pb") })
    }

    /**
     * Cancelling the scope stops the DataStore's coroutines, so no store keeps running after its
     * test.
     */
    @After fun tearDown() = scope.cancel()

    /**
     * Blocks the test thread until the flow emits and takes only that first value.
     */
    private fun prefs() = runBlocking { repo.userPreferences.first() }

    /**
     * Nothing is written, so everything read here is a default.
     */
    @Test fun freshStoreReadsTheDocumentedDefaults() {
        val p = prefs()
        // Every MotorProfileType has a profile entry, even though no profile was stored.
        assertEquals(MotorProfileType.entries.toSet(), p.profiles.keys)
        // Reusing p.profiles keeps the default profiles out of this check; every other field must
        // then equal the UserPreferences constructor default.
        assertEquals(UserPreferences(profiles = p.profiles), p)
    }

    /**
     * Writes one value through each setter, then reads everything back with a single
     * UserPreferences equality check.
     */
    @Test fun everySettingsGroupReadsBackAsWritten() {
        val profile = MotorProfile(MotorProfileType.STANDARD, true, maxSpeedEnabled = true, maxPowerEnabled = true, maxSpeed = 32, maxPower = 400)
        // Each suspend setter finishes before the next one starts, so the read after the block
        // sees all of them.
        runBlocking {
            repo.setMotorType(MotorType.BAFANG)
            repo.setConnectionType(ConnectionType.BLUETOOTH_LE)
            repo.setBleDevice("AA:BB:CC:DD:EE:01", "nrfProxy")
            repo.setHrDevice("AA:BB:CC:DD:EE:02", "Strap")
            repo.setDisplayUnit(DisplayUnit.IMPERIAL)
            repo.setBatteryVoltage(52)
            repo.setThemeMode(ThemeMode.DARK)
            repo.setStartupOrientation(StartupOrientation.PORTRAIT)
            repo.setStartupAssistLevel(3)
            repo.setStartupRestricted(true)
            repo.setWheelSize(29.0)
            // Only STANDARD is written, and the expected map below holds only that entry, so the
            // test expects the read-back profiles to be just the stored ones.
            repo.updateProfile(MotorProfileType.STANDARD, profile)
            repo.setEcoMaxSpeed(18)
            repo.setEcoMaxPower(120)
            repo.setProtocolDebugCaptureEnabled(true)
            repo.setProtocolDebugCaptureSeconds(45)
            repo.setActiveLayoutId("default")
        }
        // Each written field is named here; any field left out must still hold its default for the
        // equality to pass.
        val expected = UserPreferences(
            motorType = MotorType.BAFANG,
            connectionType = ConnectionType.BLUETOOTH_LE,
            bleDeviceAddress = "AA:BB:CC:DD:EE:01",
            bleDeviceName = "nrfProxy",
            hrDeviceAddress = "AA:BB:CC:DD:EE:02",
            hrDeviceName = "Strap",
            profiles = mapOf(MotorProfileType.STANDARD to profile),
            startupRestricted = true,
            ecoMaxSpeed = 18,
            ecoMaxPower = 120,
            startupAssistLevel = 3,
            displayUnit = DisplayUnit.IMPERIAL,
            wheelSize = 29.0,
            batteryVoltage = 52,
            activeLayoutId = "default",
            themeMode = ThemeMode.DARK,
            startupOrientation = StartupOrientation.PORTRAIT,
            protocolDebugCaptureEnabled = true,
            protocolDebugCaptureSeconds = 45,
        )
        assertEquals(expected, prefs())

        // Forgetting the strap clears it; the Unlimited capture choice reads back as null, not 30.
        runBlocking {
            // Clearing the heart-rate device removes both its address and its name.
            repo.clearHrDevice()
            repo.setProtocolDebugCaptureSeconds(null)
        }
        // copy keeps every other written value, so the two calls above must change nothing else.
        assertEquals(expected.copy(hrDeviceAddress = null, hrDeviceName = null, protocolDebugCaptureSeconds = null), prefs())
    }

    /**
     * Bafang and OSF settings come from their own flows, not from userPreferences, so each is
     * compared with the first emission of its own flow.
     */
    @Test fun bafangAndOsfSettingsReadBackAsWritten() {
        val bafang = BafangSettings(
            BafangSettings.AssistLevels.NINE,
            BafangSettings.FirmwareVariant.STOCK,
            BafangSettings.RangeFieldContent.POWER,
        )
        // Every field is set, including the nested FeatureFlags and the enum choices, so any field
        // the store drops or mixes up shows as an inequality.
        val osf = TsdOsfSettings(
            batteryVoltage = BatteryVoltage.BATTERY_VOLTAGE_36,
            uiTemperatureMinimum = 60,
            uiTemperatureMaximum = 90,
            torqueSensorUnweightedValue = 140,
            torqueSensorWeightedValue = 320,
            startupBoostTorqueFactor = 100,
            startupBoostCadenceStep = 25,
            smoothStartRampUpPercent = 40,
            featureFlags = TsdOsfSettings.FeatureFlags(
                startupBoostEnabled = true,
                smoothStartEnabled = true,
                torqueSensorCalibrationEnabled = true,
            ),
            extraSensorType = TsdOsfSettings.ExtraSensorType.THROTTLE,
            motorMaxPowerWatts = 500,
            motorAccelerationAdjust = 20,
            motorDecelerationAdjust = 30,
            startupMotorMode = TSDMotorModes.TORQUE,
            batteryCurrentMax = 15,
            batteryCapacityWh = 600,
            advancedSettingsEnabled = true,
        )
        // Writes and reads share one runBlocking, so each setter has finished before its flow is
        // read.
        runBlocking {
            repo.setBafangSettings(bafang)
            repo.setOsfSettings(osf)
            assertEquals(bafang, repo.bafangSettings.first())
            assertEquals(osf, repo.osfSettings.first())
        }
    }
}

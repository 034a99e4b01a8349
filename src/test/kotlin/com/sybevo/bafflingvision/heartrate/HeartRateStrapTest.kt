package com.sybevo.bafflingvision.heartrate

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.preferences.FakePreferencesRepository
import com.sybevo.bafflingvision.transport.BleDeviceScanner
import com.sybevo.bafflingvision.transport.BleStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.HeartRateStrap

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeartRateStrapTest {
    @Test
    fun strapPairsStreamsBpmToStatisticsAndReconnects() {
        val context: Application = ApplicationProvider.getApplicationContext()
        // With a SupervisorJob, one failing child does not cancel the monitor's sibling
        // coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The bpm is set before the radio exists, so the first reading is 128.
        val strap = HeartRateStrap("C0:FF:EE:00:00:02").apply { bpm = 128 }
        val radio = BleStandIn(context, strap)
        // Settings' heart-rate picker scans with the heart-rate profile; picking stores the strap.
        val scanner = BleDeviceScanner(context, BleDeviceScanner.ScanProfile.HeartRate)
        assertTrue(scanner.startScan())
        // single() fails unless the scan found exactly one device.
        val found = scanner.devices.value.single()
        scanner.stopScan()
        assertEquals("HRM-Dual" to "C0:FF:EE:00:00:02", found.name to found.address)
        val preferences = FakePreferencesRepository()
        // The repository builds a monitor through this factory from each stored address and name.
        val repository = HeartRateRepository(scope, preferences.userPreferences) { address, name ->
            HeartRateMonitor(context, address, name, scope)
        }
        val statistics = HeartRateStatistics(repository.heartRateBpm, scope)
        // Storing the device in preferences is what starts the connection; nothing calls connect
        // directly.
        runBlocking { preferences.setHrDevice(found.address, found.name) }

        until { repository.connectionState.value == HrConnectionState.Connected }
        until { statistics.state.value.bpm == 128 }

        radio.dropConnection()
        // A stored device stays after the drop, so the repository is expected to go to Connecting
        // rather than Disconnected.
        until { repository.connectionState.value == HrConnectionState.Connecting }
        // The bpm changes during the reconnect, so reading 140 proves the data come from the new
        // connection.
        strap.bpm = 140
        until { repository.connectionState.value == HrConnectionState.Connected && statistics.state.value.bpm == 140 }

        runBlocking { preferences.clearHrDevice() } // forget
        until { repository.connectionState.value == HrConnectionState.Disconnected }
        // The radio is closed and the scope cancelled only after the disconnect has been seen.
        radio.close()
        scope.cancel()
    }

    /** Runs the main looper in step with the clock until [condition] holds (10 s at most). */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // idleFor runs the main looper's posts due in the next 20 ms. The sleep gives the
            // Default dispatcher real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

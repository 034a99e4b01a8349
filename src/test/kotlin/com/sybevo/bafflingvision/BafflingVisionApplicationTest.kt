/*
 * Checks the state the real Application's onCreate leaves behind. Its repositories start idle, the
 * first run writes two layouts, and selectStartupLayoutId picks the startup layout from the stored
 * setting and how the phone is held.
 */
package com.sybevo.bafflingvision

import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.selectStartupLayoutId
import com.sybevo.bafflingvision.preferences.StartupOrientation
import com.sybevo.bafflingvision.state.UiState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BafflingVisionApplicationTest {
    @Test fun onCreateBuildsRepositoriesAndStartupLayoutFollowsTheSetting() {
        val app = ApplicationProvider.getApplicationContext<BafflingVisionApplication>()
        // No service is bound yet, so the motor state is the not-started state.
        assertEquals(UiState.ServiceNotStarted, app.motorRepository.motorState.value)
        assertNull(app.navigationRepository.state.value)
        assertNull(app.heartRateRepository.heartRateBpm.value)
        // First run writes the landscape "Default" and the "Portrait" layout.
        val layouts = runBlocking { app.layoutRepository.listLayouts() }
        assertEquals(
            listOf("default" to LayoutOrientation.LANDSCAPE, "default_portrait" to LayoutOrientation.PORTRAIT),
            layouts.map { it.id to it.orientation },
        )

        // As MainNavigationActivity chooses it, from the stored setting and how the phone is held.
        val prefsRepo = app.preferencesRepository
        // Every case first resets the active layout to "default_portrait", so the cases differ
        // only in the setting and the held orientation.
        fun startupLayout(setting: StartupOrientation, held: LayoutOrientation): String? = runBlocking {
            prefsRepo.setActiveLayoutId("default_portrait")
            prefsRepo.setStartupOrientation(setting)
            val prefs = prefsRepo.userPreferences.first()
            selectStartupLayoutId(layouts, prefs.activeLayoutId, held, prefs.startupOrientation)
        }
        // The finally block restores DEVICE even when an assertion fails.
        try {
            assertEquals("default", startupLayout(StartupOrientation.LANDSCAPE, LayoutOrientation.PORTRAIT))
            // Here selectStartupLayoutId returns null rather than an id; the same happens below
            // for DEVICE when the phone is held in portrait.
            assertNull(startupLayout(StartupOrientation.PORTRAIT, LayoutOrientation.LANDSCAPE))
            // With DEVICE, the held orientation takes the setting's place: held landscape gives
            // the landscape "default".
            assertEquals("default", startupLayout(StartupOrientation.DEVICE, LayoutOrientation.LANDSCAPE))
            assertNull(startupLayout(StartupOrientation.DEVICE, LayoutOrientation.PORTRAIT))
        } finally {
            // The app's DataStore outlives this test in the JVM; leave the default behind.
            runBlocking { prefsRepo.setStartupOrientation(StartupOrientation.DEVICE) }
        }
    }
}

/*
 * Robolectric tests that drive PreferencesViewModel, EditableDashboardViewModel and
 * LayoutSelectionViewModel against real repositories whose files live in a TemporaryFolder created
 * for each test. The preferences DataStore runs on its own IO scope, which is cancelled after each
 * test. The view models post their results to the main looper, which Robolectric leaves paused, so
 * await idles that looper and polls until a reader yields a value. Flows that are read through
 * .value are kept collected by a coroutine on Dispatchers.Main, as a screen would do, and that
 * coroutine is cancelled at the end of the test.
 */
package com.sybevo.bafflingvision.viewmodels

import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.util.LoadingProperty
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * SupervisorJob keeps one failed child from cancelling the DataStore's scope, and tearDown
     * cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because tmp.root throws IllegalStateException until the TemporaryFolder rule has
     * created the folder, which happens only when a test starts.
     */
    private val repo by lazy {
        PreferencesRepository(PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "user.preferences_pb") })
    }

    @After fun tearDown() = scope.cancel()

    /** Runs the main looper (viewModelScope) until [read] gives a value (30 s at most). */
    private fun <T : Any> await(read: () -> T?): T {
        // If no value arrives within 30 s, check throws IllegalStateException with the message
        // "timed out" and the test fails.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Each pass runs everything queued on the paused main looper. Repository work that
            // finishes later on IO threads can queue more tasks, which is why this runs in a loop.
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test fun activeProfileLeavesLoadingAndFollowsProfileEdits() {
        // Built on a store not read yet, as at app start.
        val vm = PreferencesViewModel(repo)
        val stored = MotorProfile(MotorProfileType.STANDARD, maxSpeed = 100)
        // The store has never been written, so a STANDARD profile with maxSpeed 100 and every
        // other field at its default is expected once activeProfile leaves Loading.
        assertEquals(stored, await { (vm.activeProfile.value as? LoadingProperty.Data)?.data })

        // The settings screen keeps userPreferences collected while the rider edits the limits.
        val ui = CoroutineScope(Dispatchers.Main).launch { vm.userPreferences.collect {} }
        val edited = MotorProfile(MotorProfileType.STANDARD, maxSpeedEnabled = true, maxSpeed = 25, maxPower = 300)
        vm.updateProfile(edited)
        // Waits until the edit has come back through the repository into userPreferences, and only
        // then activates the profile.
        await { vm.userPreferences.value.profiles[MotorProfileType.STANDARD]?.takeIf { it == edited } }
        vm.setActiveMotorProfile(MotorProfileType.STANDARD)
        // This is read without await, so activeProfile must already be Data(edited) when
        // setActiveMotorProfile returns.
        assertEquals(LoadingProperty.Data(edited), vm.activeProfile.value)
        ui.cancel()
    }

    @Test fun anEditMadeWhileASaveRunsStaysUnsaved() {
        val dashboard = EditableDashboardViewModel(LayoutRepository(tmp.newFolder("layouts")), repo)
        await { (dashboard.activeLayout.value as? LoadingProperty.Data)?.data }
        // Long ARGB literals: the first edit is opaque blue and the second is opaque green.
        dashboard.setBackgroundColor(0xFF0000FF)
        dashboard.saveLayout()
        // The next edit comes before the save returns on the main thread.
        dashboard.setBackgroundColor(0xFF00FF00)
        // Waits only for the save of the blue edit to land; the green edit is not part of that
        // save.
        await { dashboard.savedLayout?.primaryPage?.backgroundColor?.takeIf { it == 0xFF0000FF } }
        assertEquals(0xFF00FF00, (dashboard.activeLayout.value as LoadingProperty.Data).data.primaryPage.backgroundColor)
        // Still dirty, because the green layout differs from the saved blue one.
        assertEquals(true, dashboard.dirtyConfig.value)
    }

    @Test fun layoutOperationsGoThroughLayoutRepository() {
        // One repository serves both view models, so the dashboard sees the layout that the picker
        // activates.
        val layouts = LayoutRepository(tmp.newFolder("layouts"))
        val vm = LayoutSelectionViewModel(layouts, repo)
        val dashboard = EditableDashboardViewModel(layouts, repo)
        // The picker UI keeps these collected.
        val ui = CoroutineScope(Dispatchers.Main)
        ui.launch { vm.layouts.collect {} }
        ui.launch { vm.archivedLayouts.collect {} }
        fun active() = vm.layouts.value.map { it.name }
        // A new layouts folder is expected to hold two layouts, with ids default and
        // default_portrait, named Default and Portrait in that order.
        await { active().takeIf { it == listOf("Default", "Portrait") } }

        // Activate: the dashboard loads the chosen layout.
        vm.setActive("default")
        await { (dashboard.activeLayout.value as? LoadingProperty.Data)?.data?.takeIf { it.id == "default" } }

        var createdId: String? = null
        // The new id arrives through the callback, so it is polled with await rather than read at
        // once.
        vm.createLayout("Trail", LayoutOrientation.LANDSCAPE) { createdId = it }
        val trail = await { createdId }
        // Creating a layout is expected to make it the active one as well.
        await { vm.activeLayoutId.value.takeIf { it == trail } }

        vm.rename(trail, "Trail 2")
        await { active().takeIf { "Trail 2" in it } }
        vm.duplicate(trail)
        await { active().takeIf { it.size == 4 } }
        // The copy is the only layout whose id is none of the three known ones; single throws
        // unless exactly one layout matches.
        val copy = vm.layouts.value.single { it.id !in setOf("default", "default_portrait", trail) }.id

        // Archiving the active layout switches to its landscape neighbour.
        vm.archive(trail)
        await { vm.archivedLayouts.value.map { it.id }.takeIf { it == listOf(trail) } }
        assertEquals("default", await { vm.activeLayoutId.value.takeIf { it == "default" } })

        vm.restore(listOf(trail))
        await { vm.archivedLayouts.value.takeIf { it.isEmpty() } }
        vm.permanentlyDelete(listOf(copy))
        // Restoring brings Trail 2 back, and deleting the copy leaves three active layouts.
        await { active().takeIf { it == listOf("Default", "Portrait", "Trail 2") } }

        // The last active layout is never archived.
        vm.archive("default_portrait")
        vm.archive(trail)
        await { vm.archivedLayouts.value.takeIf { it.size == 2 } }
        // With the other two archived, default is the last active layout, so this call must leave
        // it in place.
        vm.archive("default")
        shadowOf(Looper.getMainLooper()).idle()
        // The repository is read directly with a blocking call. listLayouts is expected to leave
        // out archived layouts, so only default may remain.
        assertEquals(listOf("default"), runBlocking { layouts.listLayouts() }.map { it.id })
        ui.cancel()
    }
}

/*
 * Runs LayoutSelectionScreen under Robolectric on an 800 by 1200 dp screen, reached from Home
 * through a NavHost, over a LayoutRepository and a PreferencesRepository that keep their files in
 * one temporary folder. Each test starts from the layouts the repository holds before anything is
 * saved, "Default" (id "default") and "Portrait" (id "default_portrait"), with the portrait one
 * active. openScreen navigates to the picker and waits for "Default" to appear. Tests act through
 * row menus, dialogs and the system document pickers, then check the stored layouts, the active id
 * in the preferences and the calls recorded from the two screen callbacks. Writes with nothing to
 * show on screen are polled with awaitStored.
 */
package com.sybevo.bafflingvision.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.ui.layout.LayoutLivePreview
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel
import com.sybevo.bafflingvision.widgets.model.SpeedWidget
import com.sybevo.bafflingvision.widgets.ui.RegisterComponentActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The layout picker as the app reaches it from Home, over real layout and preference stores. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w800dp-h1200dp")
class LayoutSelectionScreenTest {
    private val tmp = TemporaryFolder()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(RegisterComponentActivity()).around(compose)

    /**
     * The DataStore does its work in this scope, and tearDown cancels it.
     */
    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val preferences by lazy {
        PreferencesRepository(PreferenceDataStoreFactory.create(scope = io) { File(tmp.root, "user.preferences_pb") })
    }
    private val repository by lazy { LayoutRepository(File(tmp.root, "layouts")) }
    /**
     * Ids passed to onLayoutActivated, in call order.
     */
    private val activated = mutableListOf<String>()
    /**
     * One id and orientation pair for each onOrientationChanged call.
     */
    private val synced = mutableListOf<Pair<String, LayoutOrientation?>>()
    /**
     * Set during composition; waitForRoute and the later navigate call read it after openScreen.
     */
    private lateinit var nav: NavHostController

    @After
    fun tearDown() = io.cancel()

    private fun openScreen() {
        // Built outside setContent, so recomposition keeps one view model instance.
        val viewModel = LayoutSelectionViewModel(repository, preferences)
        compose.setContent {
            // rememberNavController can only be called in composition, so the field is assigned
            // here.
            nav = rememberNavController()
            BafflingVisionTheme(darkTheme = false) {
                NavHost(nav, startDestination = AppScreens.Home.route) {
                    composable(AppScreens.Home.route) { Text("Home") }
                    composable(AppScreens.DashboardEditor.route) { Text("Editor") }
                    composable(AppScreens.LayoutSelection.route) {
                        LayoutSelectionScreen(
                            viewModel = viewModel,
                            navController = nav,
                            onLayoutActivated = { activated += it },
                            onOrientationChanged = { id, orientation -> synced += id to orientation },
                        )
                    }
                }
            }
            // Navigates once from Home, so Home sits under the picker and "Dashboard mode" can
            // return to it.
            LaunchedEffect(Unit) { nav.navigate(AppScreens.LayoutSelection.route) }
        }
        // "Default" shows only once the view model has loaded the stored layouts.
        waitFor("Default")
    }

    /**
     * Waits up to ten seconds for any node with that text; fetchSemanticsNodes returns an empty
     * list while there is none, so the wait keeps polling instead of failing.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * currentDestination is null until the graph is set, so the comparison is false until then.
     */
    private fun waitForRoute(screen: AppScreens) = compose.waitUntil(10_000) {
        nav.currentDestination?.route == screen.route
    }

    /** Waits for a write the screen started with nothing on screen to show for it. */
    private fun awaitStored(condition: () -> Boolean) {
        // Polls every 20 ms, letting Compose settle between checks so pending effects run; after
        // ten seconds check throws IllegalStateException "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /**
     * Restricting to nodes under a dialog tells a dialog button apart from a menu item or toolbar
     * label with the same text, such as "Remove".
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Opens [layout]'s menu and picks [action]. */
    private fun menu(layout: String, action: String) {
        // Each row's menu button names its layout, so "Actions for Default" targets that row.
        compose.onNodeWithContentDescription("Actions for $layout").performClick()
        // The popup ancestor picks the menu item rather than a layout row with the same text, such
        // as the "Portrait" action versus the layout "Portrait".
        compose.onNode(hasText(action) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * Reads the repository directly; archived layouts are listed only when includeArchived is
     * true.
     */
    private fun stored(includeArchived: Boolean = false) = runBlocking { repository.listLayouts(includeArchived) }

    private fun activeLayoutId() = runBlocking { preferences.userPreferences.first().activeLayoutId }

    @Test
    fun livePreviewScalesALayoutLargerThanItself() {
        // A 400 wide widget in a 100 dp box gives the 0.25 scale: 400 × 0.25 = 100.
        val widget = SpeedWidget(width = 400f, height = 200f, label = "Wide")
        val layout = DashboardLayout("wide", "Wide", listOf(LayoutPage(name = "Main", widgets = listOf(widget))))
        compose.setContent { Box(Modifier.size(100.dp)) { LayoutLivePreview(layout, { null }) } }
        // Scaled by 0.25, the widget spans the whole preview width, its label at the centre.
        val label = compose.onNodeWithText("Wide").getUnclippedBoundsInRoot()
        // The label's horizontal centre, in dp, must be 50 within 2.
        assertEquals(50f, ((label.left + label.right) / 2).value, 2f)
    }

    @Test
    fun createAddsTheNamedLayout() {
        openScreen()
        compose.onNodeWithContentDescription("New layout").performClick()
        // The new-layout dialog's name field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("Trail")
        inDialog("Create").performClick()
        waitFor("Trail")
        // The confirmation message must show as well as the new row.
        waitFor("Layout created")
        val trail = stored().single { it.name == "Trail" }
        // A new layout is stored in landscape.
        assertEquals(LayoutOrientation.LANDSCAPE, trail.orientation)
        // A new layout becomes the active one.
        assertEquals(trail.id, activeLayoutId())
    }

    @Test
    fun emptyNameIsRefused() {
        openScreen()
        compose.onNodeWithContentDescription("New layout").performClick()
        // Only spaces: Create stays disabled, so a blank name counts as empty.
        compose.onNode(hasSetTextAction()).performTextInput("  ")
        inDialog("Create").assertIsNotEnabled()
        inDialog("Cancel").performClick()
        menu("Default", "Rename")
        // Clearing the name in the rename dialog disables Save.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        inDialog("Save").assertIsNotEnabled()
        // Neither refused dialog wrote anything; the names are in stored order.
        assertEquals(listOf("Default", "Portrait"), stored().map { it.name })
    }

    @Test
    fun renameStoresTheNewName() {
        openScreen()
        menu("Default", "Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Road")
        inDialog("Save").performClick()
        waitFor("Road")
        waitFor("Layout renamed")
        assertEquals(listOf("Road", "Portrait"), stored().map { it.name })
    }

    @Test
    fun duplicateAddsACopy() {
        openScreen()
        menu("Default", "Duplicate")
        // The copy is named after the original with " (copy)" appended, and it is stored last.
        waitFor("Default (copy)")
        waitFor("Layout duplicated")
        assertEquals(listOf("Default", "Portrait", "Default (copy)"), stored().map { it.name })
    }

    @Test
    fun archiveThenRestore() {
        openScreen()
        // Remove on an active row archives the layout once the dialog's Remove is pressed.
        menu("Portrait", "Remove")
        inDialog("Remove").performClick()
        waitFor("Layout archived")
        waitFor("Archived (1)")
        // The archived layout is still listed when archived layouts are included, with its flag
        // set.
        assertEquals(listOf("default_portrait"), stored(includeArchived = true).filter { it.isArchived }.map { it.id })
        // The archived layout was the active one; its landscape neighbour takes over.
        assertEquals("default", activeLayoutId())

        // In the archived tab, tapping a row selects it, as "1 selected" shows, rather than
        // opening a dialog.
        compose.onNodeWithText("Archived (1)").performClick()
        compose.onNodeWithText("Portrait").performClick()
        waitFor("1 selected")
        compose.onNodeWithText("Restore").performClick()
        waitFor("Layouts restored")
        waitFor("Active (2)")
        // After the restore no layout is archived and the active count is back to two.
        assertTrue(stored(includeArchived = true).none { it.isArchived })
    }

    @Test
    fun deleteRemovesTheSelectedArchivedLayouts() {
        // Archived before the screen opens, so the archived tab holds one layout from the start.
        runBlocking { repository.archiveLayout("default_portrait") }
        openScreen()
        compose.onNodeWithText("Archived (1)").performClick()
        compose.onNodeWithText("Portrait").performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor("Permanently delete?")
        inDialog("Remove").performClick()
        waitFor("Layout deleted")
        waitFor("Archived (0)")
        // Deletion removes the layout itself, so even the list that includes archived layouts has
        // only "default".
        assertEquals(listOf("default"), stored(includeArchived = true).map { it.id })
    }

    @Test
    fun activateGoesHomeAndEditModeOpensTheEditor() {
        openScreen()
        // Tapping an active row opens a dialog offering Dashboard mode or Edit mode.
        compose.onNodeWithText("Default").performClick()
        inDialog("Dashboard mode").performClick()
        waitForRoute(AppScreens.Home)
        // The active id is written with nothing to show on screen, so it is polled.
        awaitStored { activeLayoutId() == "default" }

        // Navigation runs on the UI thread.
        compose.runOnUiThread { nav.navigate(AppScreens.LayoutSelection.route) }
        waitFor("Portrait")
        compose.onNodeWithText("Portrait").performClick()
        inDialog("Edit mode").performClick()
        waitForRoute(AppScreens.DashboardEditor)
        awaitStored { activeLayoutId() == "default_portrait" }
        // Each activation calls onLayoutActivated once, in order.
        assertEquals(listOf("default", "default_portrait"), activated)
    }

    @Test
    fun lastLayoutIsNotRemoved() {
        // Leaves "default" as the only active layout, so Remove shows an explanation instead of
        // removing.
        runBlocking { repository.archiveLayout("default_portrait") }
        openScreen()
        menu("Default", "Remove")
        waitFor("Can't remove the last dashboard")
        inDialog("OK").performClick()
        compose.waitForIdle()
        // After the screen settles, "default" is still the only active layout.
        assertEquals(listOf("default"), stored().map { it.id })
    }

    @Test
    fun orientationIsHandedOnAndOrderIsStored() {
        openScreen()
        // "Portrait" here is the orientation action in the menu, not the layout of that name; the
        // popup filter in menu() tells them apart.
        menu("Default", "Portrait")
        waitFor("Orientation set to Portrait")
        // The screen hands the change to onOrientationChanged together with the layout's id.
        assertEquals(listOf("default" to LayoutOrientation.PORTRAIT), synced)
        // stored().first() is Default, the first layout in stored order.
        assertEquals(LayoutOrientation.PORTRAIT, stored().first().orientation)

        // "Portrait" now names the layout row, whose menu offers "Move earlier".
        menu("Portrait", "Move earlier")
        waitFor("Layout moved")
        // The new order may be stored after the message shows, so it is polled.
        awaitStored { stored().map { it.id } == listOf("default_portrait", "default") }
    }

    @Test
    fun exportThenImportThroughTheDocumentPickers() {
        openScreen()
        // The activity's shadow records the intents the screen starts for a result and accepts
        // results fed back to them.
        val activity = shadowOf(compose.activity)
        // The picked document is a file the test makes, served for its uri as a provider would.
        val file = tmp.newFile("picked.bvlayout")
        val picked = Uri.parse("content://documents/picked.bvlayout")
        // Both streams are registered for the same uri, so export writes the file and import later
        // reads it back.
        shadowOf(compose.activity.contentResolver).apply {
            registerOutputStreamSupplier(picked) { FileOutputStream(file) }
            registerInputStreamSupplier(picked) { FileInputStream(file) }
        }

        menu("Default", "Export")
        // Takes the create-document intent the screen started; the import's intent is fetched the
        // same way after it.
        val create = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // The suggested file name is the layout name plus ".bvlayout".
        assertEquals("Default.bvlayout", create.getStringExtra(Intent.EXTRA_TITLE))
        // Returns RESULT_OK with the picked uri, as if a user had chosen that document.
        activity.receiveResult(create, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("Layout exported")
        assertTrue(file.length() > 0)

        compose.onNodeWithContentDescription("Import layout").performClick()
        val open = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        activity.receiveResult(open, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("Layout imported")
        // The imported copy is named after the original with " (imported)" appended.
        waitFor("Default (imported)")
        // Default, Portrait and the imported copy make three.
        assertEquals(3, stored().size)
    }
}

/*
 * Runs DashboardEditorScreen under Robolectric inside a NavHost, over a LayoutRepository and a
 * PreferencesRepository that keep their files in one temporary folder, and checks what each editor
 * action leaves in the stored layout. openEditor must be called first. It saves a layout "trail"
 * with a single page "Main", makes it the active layout, builds the EditableDashboardViewModel,
 * navigates from home to the editor and waits until the view model has loaded that layout. Edits
 * are then made through the UI, and save() presses Save and polls the stored layout until it
 * passes a check.
 */
package com.sybevo.bafflingvision.screens

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sybevo.bafflingvision.gmaps.LocalMapPlaceholders
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutPage
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.getEditorDefaults
import com.sybevo.bafflingvision.util.LoadingProperty
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.model.BatteryWidget
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.LineWidget
import com.sybevo.bafflingvision.widgets.model.OtherWidget
import com.sybevo.bafflingvision.widgets.ui.RegisterComponentActivity
import com.sybevo.bafflingvision.widgets.ui.TestPage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The editor opened from Home over a layout repository and the preferences, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DashboardEditorScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(RegisterComponentActivity()).around(compose)

    /**
     * The DataStore does its work in this scope, and tearDown cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so tmp.root is read inside a test, after the rule has created it; layouts are kept in
     * its "layouts" subfolder.
     */
    private val layouts by lazy { LayoutRepository(File(tmp.root, "layouts")) }
    /**
     * Set by openEditor; a test that reads vm before opening the editor throws on the
     * uninitialised property.
     */
    private lateinit var vm: EditableDashboardViewModel

    @After fun tearDown() = scope.cancel()

    /** Saves [widgets] on the page "Main" of layout "trail", makes it active and opens the editor. */
    private fun openEditor(vararg widgets: DashboardWidget) {
        // Built on each call, so each test has one DataStore over its own preferences file.
        val prefs = PreferencesRepository(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "user.preferences_pb") },
        )
        // Both writes finish before the view model is built, so it starts with "trail" saved and
        // active.
        runBlocking {
            layouts.saveLayout(DashboardLayout("trail", "Trail", listOf(LayoutPage("main", "Main", widgets.toList()))))
            prefs.setActiveLayoutId("trail")
        }
        vm = EditableDashboardViewModel(layouts, prefs)
        // "home" is the start destination and the LaunchedEffect navigates to "editor" once, so
        // home sits under the editor on the back stack; the discard test relies on Back landing on
        // "Home".
        compose.setContent {
            TestPage {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "home") {
                    composable("home") { Text("Home") }
                    composable("editor") {
                        CompositionLocalProvider(LocalMapPlaceholders provides true) {
                            // Widgets in the editor are drawn from
                            // MotorUiState.getEditorDefaults() rather than live motor data.
                            DashboardEditorScreen(vm, nav, layouts, MotorUiState.getEditorDefaults())
                        }
                    }
                }
                LaunchedEffect(Unit) { nav.navigate("editor") }
            }
        }
        // Waits up to five seconds until activeLayout is Data with id "trail"; a loading state or
        // another layout keeps it waiting, and a timeout fails the test.
        compose.waitUntil(5_000) { (vm.activeLayout.value as? LoadingProperty.Data)?.data?.id == "trail" }
    }

    /**
     * Loads the file straight from the repository, bypassing the view model, so assertions see
     * only what was written.
     */
    private fun stored(): DashboardLayout = runBlocking { layouts.loadLayout("trail") }

    /** Presses Save and waits until the file holds a layout that passes [check]. */
    private fun save(check: (DashboardLayout) -> Boolean) {
        compose.onNodeWithContentDescription("Save").performClick()
        // Polls the stored layout for up to five seconds; a check that the unsaved layout already
        // passes would end the wait before the write, so each caller checks something only the
        // save can produce.
        compose.waitUntil(5_000) { check(stored()) }
    }

    /**
     * Opens the overflow menu behind "More", then picks the entry by its text.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun addsAWidgetOfferedForTheMotorAndSavesItWithAThumbnail() {
        // Starts from an empty page, so the single widget after saving is the one added here.
        openEditor()
        compose.onNodeWithContentDescription("Add widget").performClick()
        compose.onNodeWithText("Battery").performClick()
        // Offered for the TSDZ8 data type of the preferences.
        compose.onNodeWithText("State of health").performScrollTo().performClick()
        compose.onNodeWithText("Done").performClick()
        // Drawn with the editor's data: a 95 % battery health.
        compose.onNodeWithText("95", substring = true).assertExists()
        save { it.primaryPage.widgets.size == 1 }
        val layout = stored()
        assertEquals(WidgetType.STATE_OF_HEALTH, (layout.primaryPage.widgets.single() as OtherWidget).widgetType)
        // Save also writes a thumbnail: thumbnailFileName must be set (!! throws otherwise), and
        // the file it names must not be empty.
        assertTrue(layouts.backgroundImageFile(layout.thumbnailFileName!!).length() > 0)
    }

    @Test
    fun moveAndResizeArePersisted() {
        // A 100 by 100 box gives a known size to compare against after the resize drag.
        val box = DashboardWidget.getNewWidgetByType(WidgetType.DRAWING_BOX).withCommon(width = 100f, height = 100f)
        openEditor(box)
        // Dragging the widget's body by (60, 40) moves it; editorWidgetTag turns the widget's id
        // into the tag the editor gives that widget.
        compose.onNodeWithTag(editorWidgetTag(box.id)).performTouchInput { swipe(center, center + Offset(60f, 40f)) }
        // The handle is searched in the unmerged tree, where its own content description can be
        // reached.
        compose.onNodeWithContentDescription("Resize", useUnmergedTree = true).performTouchInput { swipe(center, center + Offset(50f, 30f)) }
        // A width over 100 can come only from the resize, so the wait cannot end on a save made
        // before it.
        save { it.primaryPage.widgets.single().width > 100f }
        val moved = stored().primaryPage.widgets.single()
        // Positive x and y together with a height over 100 show that both the move and the resize
        // were stored.
        assertTrue(moved.x > 0f && moved.y > 0f && moved.height > 100f)
    }

    @Test
    fun rotatesReordersAndSetsTheOrientation() {
        val battery = DashboardWidget.getNewWidgetByType(WidgetType.BATTERY)
        val line = DashboardWidget.getNewWidgetByType(WidgetType.DRAWING_LINE) as LineWidget
        openEditor(battery, line)
        // Selecting the line makes the toolbar actions below apply to it.
        compose.onNodeWithTag(editorWidgetTag(line.id)).performClick()
        // One press turns the line by 15 degrees, as the expected withRotation(15f) shows.
        compose.onNodeWithContentDescription("Rotate right").performClick()
        compose.onNodeWithContentDescription("Send back").performClick()
        compose.onNodeWithContentDescription("Orientation").performClick()
        save { it.orientation == LayoutOrientation.PORTRAIT }
        // The line comes first after Send back; the battery is unchanged and now second.
        assertEquals(listOf(line.withRotation(15f), battery), stored().primaryPage.widgets)
    }

    @Test
    fun settingsChangeIsPersisted() {
        // Cast to BatteryWidget, so the expected value can be built with copy(displayGraph =
        // false).
        val battery = DashboardWidget.getNewWidgetByType(WidgetType.BATTERY) as BatteryWidget
        openEditor(battery)
        compose.onNodeWithTag(editorWidgetTag(battery.id)).performClick()
        compose.onNodeWithContentDescription("Widget settings").performClick()
        // Background and label switches come first, then the battery's "Show Graph".
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onNodeWithText("Done").performClick()
        // Equality with the copy shows that displayGraph reads false and no other field changed.
        save { it.primaryPage.widgets.single() == battery.copy(displayGraph = false) }
    }

    @Test
    fun removesTheSelectedWidget() {
        val battery = DashboardWidget.getNewWidgetByType(WidgetType.BATTERY)
        openEditor(battery)
        // Remove acts on the selected widget, so the widget is clicked first.
        compose.onNodeWithTag(editorWidgetTag(battery.id)).performClick()
        compose.onNodeWithContentDescription("Remove widget").performClick()
        save { it.primaryPage.widgets.isEmpty() }
    }

    @Test
    fun addsRenamesAndDeletesPages() {
        openEditor()
        // The suggested name is the first free page-N.
        menu("Add page")
        // OK accepts the suggested name unchanged.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("page-2").assertExists()
        menu("Rename page")
        // The rename dialog's field is the only node that accepts text input, so hasSetTextAction
        // finds it alone.
        compose.onNode(hasSetTextAction()).performTextReplacement("Climb")
        compose.onNodeWithText("OK").performClick()
        save { layout -> layout.pages.map { it.name } == listOf("Main", "Climb") }
        // Deletes the current page, here "Climb", with no confirmation step before the save.
        menu("Delete page")
        save { layout -> layout.pages.map { it.name } == listOf("Main") }
        // The last page stays.
        compose.onNodeWithContentDescription("More").performClick()
        // With only one page left, the menu entry is shown but disabled.
        compose.onNodeWithText("Delete page").assertIsNotEnabled()
    }

    @Test
    fun refusesADuplicatePageNameWithItsError() {
        openEditor()
        menu("Add page")
        // "main" differs from the existing "Main" only in case, yet it is refused below.
        compose.onNode(hasSetTextAction()).performTextReplacement("main")
        compose.onNodeWithText("OK").performClick()
        val error = "A page named \"main\" already exists"
        compose.onNodeWithText(error).assertExists()
        // The same error text appears both on screen and as the latest toast.
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        // The view model still holds one page, so the refused name added nothing.
        assertEquals(1, (vm.activeLayout.value as LoadingProperty.Data).data.pages.size)
    }

    @Test
    fun setsThePageBackgroundColour() {
        openEditor()
        menu("Background colour")
        compose.onNodeWithContentDescription("Red").performClick()
        // The chosen swatch is stored as a Long colour value on the primary page.
        save { it.primaryPage.backgroundColor == 0xFFF44336 }
    }

    @Test
    fun leavingAndDiscardingRestoresTheSavedLayout() {
        val battery = DashboardWidget.getNewWidgetByType(WidgetType.BATTERY)
        openEditor(battery)
        compose.onNodeWithTag(editorWidgetTag(battery.id)).performClick()
        compose.onNodeWithContentDescription("Remove widget").performClick()
        // Back with an unsaved removal asks first; choosing Discard leaves without saving.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Discard").performClick()
        compose.onNodeWithText("Home").assertExists()
        // After the discard the view model shows the stored widgets again, so the removed battery
        // is back.
        compose.waitUntil(5_000) { vm.widgets.value == LoadingProperty.Data(listOf(battery)) }
        // The file still holds the battery, because nothing was saved.
        assertEquals(listOf(battery), stored().primaryPage.widgets)
    }
}

/*
 * Compose tests of the widget settings dialog and the add-widget dialog, each shown inside
 * TestPage. Whatever each dialog hands to its callback is captured in a local variable and
 * compared.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sybevo.bafflingvision.motor.enums.MotorDataType
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.availableWidgetTypes
import com.sybevo.bafflingvision.widgets.model.BatteryWidget
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetDialogsTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun settingsDialogSavesTheWidgetsChange() {
        val widget = widgetOf(WidgetType.BATTERY) as BatteryWidget
        var saved: DashboardWidget? = null
        compose.setContent { TestPage { WidgetSettingsDialog(widget, onDismiss = {}, onSave = { saved = it }) } }
        // Background and label switches come first, then the battery's "Show Graph".
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onNodeWithText("Done").performClick()
        // Data-class equality: the saved widget must match the new battery widget in every field
        // except displayGraph. A new battery widget starts with displayGraph true, and the third
        // switch turns it off.
        assertEquals(widget.copy(displayGraph = false), saved)
    }

    @Test
    fun addWidgetDialogOffersTheTypesOfTheMotorDataType() {
        var added: WidgetType? = null
        compose.setContent {
            // The dialog offers only the types that availableWidgetTypes returns for BAFANG_BBSFW.
            TestPage { AddWidgetDialog(availableWidgetTypes(MotorDataType.BAFANG_BBSFW), onDismiss = {}, onAddWidget = { added = it }) }
        }
        // Clicking Battery opens the battery group, whose entries are checked next.
        compose.onNodeWithText("Battery").performClick()
        compose.onNodeWithText("Battery level").assertExists()
        // TSDZ8 only.
        compose.onNodeWithText("State of health").assertDoesNotExist()
        compose.onNodeWithText("Battery voltage").performClick()
        // Clicking an entry hands its WidgetType to onAddWidget.
        assertEquals(WidgetType.BATTERY_VOLTAGE, added)
    }
}

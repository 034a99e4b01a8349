/*
 * Compose tests that put widgets on dashboard cards through TestPage and TestCard, then find the
 * output by text or content description. Motor and auxiliary states are passed in by hand, so each
 * expected string follows from the numbers given. Control callbacks append strings to a list, and
 * the tests assert the order of that list. The outer rule registers ComponentActivity before the
 * compose rule launches it.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sybevo.bafflingvision.motor.Tsdz8BmsData
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.ride.RideRecordingState
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.HeartRateUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.turnbyturn.NavigationState
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.model.SpeedWidget
import com.sybevo.bafflingvision.widgets.render.getWidgetRenderer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Widgets on dashboard cards, each through the renderer the registry picks for it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DashboardWidgetCardTest {
    /**
     * This is not a rule by itself. It runs inside the chain below, so RegisterComponentActivity
     * has registered the activity before this rule starts it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    @Test
    fun everyWidgetTypeRendersWithItsSettings() {
        // One new widget for each WidgetType entry, so every type in the enum is composed here.
        val widgets = WidgetType.entries.map(::widgetOf)
        compose.setContent {
            TestPage {
                // Rows of at most four cards, each 160×80 dp; ten types would give rows of 4, 4
                // and 2.
                widgets.chunked(4).forEach { row -> Row { row.forEach { TestCard(it) } } }
                // Each widget's settings form is composed too, with a change callback that does
                // nothing.
                widgets.forEach { getWidgetRenderer(it).RenderSettings(it) {} }
            }
        }
        // A widget class without a renderer, or a renderer that fails, throws while composing.
        compose.waitForIdle()
    }

    @Test
    fun numbersAndUnitsComeFromMotorState() {
        // Chosen readings: 25 km/h, 87 % battery, assist level 3, a voltage of 0 mV, and TSDZ8 BMS
        // data with 76 % charge and 12500 mAh remaining.
        val motor = MotorUiState(
            speed = 25.0, battery = 87, assistLevel = 3, batteryVoltageMilliVolts = 0,
            extended = Tsdz8BmsData(
                packVoltageMilliVolts = null, batteryCurrentMilliAmps = null, stateOfChargePercent = 76,
                batteryTemperatureKelvin = null, stateOfHealthPercent = null, remainingMah = 12500,
                chargeCycles = null, torqueDelta = 0, extensionLoadChannelRaw = 0, bmsConnected = true,
            ),
        )
        // The SPEED factory must return a SpeedWidget, or this cast throws ClassCastException.
        val speed = widgetOf(WidgetType.SPEED) as SpeedWidget
        compose.setContent {
            TestPage {
                Row {
                    TestCard(speed.copy(displayUnits = true), motor)
                    // The same widget appears twice, once metric and once imperial, both with
                    // units shown.
                    TestCard(speed.copy(displayUnits = true, displayUnit = DisplayUnit.IMPERIAL), motor)
                }
                Row { TestCard(widgetOf(WidgetType.BATTERY), motor); TestCard(widgetOf(WidgetType.ASSIST_LEVEL), motor) }
                // A state of charge of 76 is expected as 76.0, and 12500 mAh as 12.5.
                Row { TestCard(widgetOf(WidgetType.STATE_OF_CHARGE), motor); TestCard(widgetOf(WidgetType.REMAINING_CAPACITY), motor) }
                Row { TestCard(widgetOf(WidgetType.BATTERY_VOLTAGE), motor) }
            }
        }
        // 25 km/h is 15.5 mph.
        for (text in listOf("25.0", "km/h", "15.5", "mph", "87%", "3", "76.0", "12.5")) {
            // onNodeWithText matches the whole text, and assertExists fails when no node or more
            // than one node matches, so each string must appear exactly once on the page.
            compose.onNodeWithText(text).assertExists()
        }
        // A voltage of 0 mV counts as no reading.
        compose.onNodeWithText("--.-").assertExists()
    }

    @Test
    fun controlsCallBack() {
        val calls = mutableListOf<String>()
        // With assist at 3, the callbacks receive the new level: + gives 4 and - gives 2.
        val motor = MotorUiState(assistLevel = 3)
        compose.setContent {
            TestPage {
                Row { TestCard(widgetOf(WidgetType.ASSIST_UP), motor, calls = calls); TestCard(widgetOf(WidgetType.ASSIST_DOWN), motor, calls = calls) }
                Row { TestCard(widgetOf(WidgetType.WALK_MODE), motor, calls = calls); TestCard(widgetOf(WidgetType.RIDE_MODE), motor, calls = calls) }
            }
        }
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("-").performClick()
        // Each control reports the state it asks for: walk mode, shown as off, asks for true, and
        // the card described as Sport mode asks for eco true.
        compose.onNodeWithContentDescription("Walk mode off").performClick()
        compose.onNodeWithContentDescription("Sport mode").performClick()
        assertEquals(listOf("assist 4", "assist 2", "walk true", "eco true"), calls)
    }

    @Test
    fun rideRecordingOffersTheControlsOfItsState() {
        val calls = mutableListOf<String>()
        compose.setContent {
            // The state is held in the composition, so onRecording moves the card through Idle,
            // Recording and Paused as a real caller would; stop returns it to Idle.
            var state by remember { mutableStateOf(RideRecordingState.Idle) }
            TestPage {
                TestCard(widgetOf(WidgetType.RIDE_RECORDING), recording = state, calls = calls, onRecording = {
                    state = when (it) { "start" -> RideRecordingState.Recording; "pause" -> RideRecordingState.Paused; else -> RideRecordingState.Idle }
                })
            }
        }
        // In Idle the card offers no Stop control.
        compose.onAllNodesWithText("Stop").assertCountEquals(0)
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Pause").performClick()
        // Resume calls the start callback again, which is why start appears twice in the list.
        compose.onNodeWithText("Resume").performClick()
        compose.onNodeWithText("Stop").performClick()
        // After stop the card is back in Idle and offers Record again.
        compose.onNodeWithText("Record").assertExists()
        assertEquals(listOf("start", "pause", "start", "stop"), calls)
    }

    @Test
    fun heartRateShowsBpmOrItsEmptyForm() {
        compose.setContent {
            TestPage {
                Row {
                    TestCard(widgetOf(WidgetType.HEART_RATE), aux = AuxiliaryUiState(heartRate = HeartRateUiState(bpm = 72)))
                    // A card with no heart-rate reading, which must show the --- placeholder.
                    TestCard(widgetOf(WidgetType.HEART_RATE))
                }
            }
        }
        compose.onNodeWithText("72").assertExists()
        compose.onNodeWithText("---").assertExists()
    }

    @Test
    fun navigationShowsManeuverOrIdleHint() {
        val nav = NavigationState(maneuverText = "Turn left onto Main St", distanceText = "200 m", etaText = "12:30 ETA")
        compose.setContent {
            TestPage {
                TestCard(widgetOf(WidgetType.NAVIGATION), aux = AuxiliaryUiState(navigation = nav))
                // A card with the default auxiliary state and no navigation, which must show the
                // idle hint. Substring matching is used because the hint's full text is longer.
                TestCard(widgetOf(WidgetType.NAVIGATION))
            }
        }
        for (text in listOf("200 m", "Turn left onto Main St", "12:30 ETA")) compose.onNodeWithText(text).assertExists()
        // Notification access has not been granted.
        compose.onNodeWithText("Notification access needed", substring = true).assertExists()
    }

    @Test
    fun mapWidgetsWithoutApiKeyShowTheOverlay() {
        compose.setContent {
            TestPage { Row { TestCard(widgetOf(WidgetType.MAP)); TestCard(widgetOf(WidgetType.LITE_MAP)) } }
        }
        // Exactly two nodes are expected: one overlay on the map card and one on the lite map
        // card.
        compose.onAllNodesWithText("Google Maps API key missing").assertCountEquals(2)
    }
}

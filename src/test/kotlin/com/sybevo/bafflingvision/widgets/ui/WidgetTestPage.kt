package com.sybevo.bafflingvision.widgets.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.sybevo.bafflingvision.location.FusedLocationSource
import com.sybevo.bafflingvision.location.LocalLocationRepository
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.ride.RideRecordingState
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import kotlinx.coroutines.MainScope
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/**
 * Test support: the app manifest does not declare ComponentActivity (library manifests are not
 * merged), so this registers it before the compose rule launches it.
 */
class RegisterComponentActivity : TestWatcher() {
    override fun starting(description: Description) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * The app's theme and a location repository built as BafflingVisionApplication builds it, around
 * [content], as the Home screen provides them.
 */
@Composable
fun TestPage(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val locationRepository = remember { LocationRepository(MainScope(), FusedLocationSource(context)) }
    BafflingVisionTheme(darkTheme = false) {
        CompositionLocalProvider(LocalLocationRepository provides locationRepository) {
            Column { content() }
        }
    }
}

/** A new widget of [type], made as the editor makes it. */
fun widgetOf(type: WidgetType): DashboardWidget = DashboardWidget.getNewWidgetByType(type)

/** One dashboard card for [widget]; every control callback is logged in [calls]. */
@Composable
fun TestCard(
    widget: DashboardWidget,
    motor: MotorUiState = MotorUiState(),
    aux: AuxiliaryUiState = AuxiliaryUiState(),
    recording: RideRecordingState = RideRecordingState.Idle,
    calls: MutableList<String> = mutableListOf(),
    onRecording: (String) -> Unit = {},
) {
    Box(Modifier.size(160.dp, 80.dp)) {
        DashboardWidgetCard(
            widget = widget,
            motorUiState = motor,
            auxiliaryUiState = aux,
            onWalkMode = { calls += "walk $it" },
            onRideModeToggle = { calls += "eco $it" },
            onAssistChange = { calls += "assist $it" },
            rideRecordingState = recording,
            onRideRecordingStart = { calls += "start"; onRecording("start") },
            onRideRecordingPause = { calls += "pause"; onRecording("pause") },
            onRideRecordingStop = { calls += "stop"; onRecording("stop") },
            isEditing = false,
            isSelected = false,
            onClick = {},
            onResize = {},
            onResizeEnd = {},
        )
    }
}

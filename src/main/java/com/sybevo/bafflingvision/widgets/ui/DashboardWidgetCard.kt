/*
 * Draws one dashboard widget inside a Material card, using getWidgetRenderer to pick the widget's
 * body and passing it the callbacks bundled in WidgetableFunctions. In edit mode the card becomes
 * clickable and, when selected, gets a border and a bottom-end drag handle. That handle sends each
 * drag delta to onResize and calls onResizeEnd when the drag finishes. Two helpers feed bar-graph
 * widget settings into DisplayBarGraphWidget: one picks amps or watts from the widget type, and
 * the other passes a given speed straight through.
 */
package com.sybevo.bafflingvision.widgets.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.ride.RideRecordingState
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.BarGraphWidget
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.SpeedBarGraphWidget
import com.sybevo.bafflingvision.widgets.render.getWidgetRenderer

/**
 * Test tag so UI tests can find the resize icon and drag it.
 */
internal const val RESIZE_HANDLE_TAG = "widget-resize-handle"
/**
 * Fixed size of the resize icon, which is also its touch area for dragging.
 */
private val RESIZE_HANDLE_SIZE = 20.dp

@Composable
fun DashboardWidgetCard(
    widget: DashboardWidget,
    motorUiState: MotorUiState,
    auxiliaryUiState: AuxiliaryUiState,
    onWalkMode: (Boolean) -> Unit,
    onRideModeToggle: (Boolean) -> Unit,
    onAssistChange: (Int) -> Unit,
    rideRecordingState: RideRecordingState? = RideRecordingState.Idle,
    onRideRecordingStart: () -> Unit = {},
    onRideRecordingPause: () -> Unit = {},
    onRideRecordingStop: () -> Unit = {},
    layoutLocked: Boolean = false,
    onLayoutLockToggle: (Boolean) -> Unit = {},
    isEditing: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onResize: (androidx.compose.ui.geometry.Offset) -> Unit,
    onResizeEnd: () -> Unit,
    showResizeHandle: Boolean = false,
) {
    // When showCard is false the card is transparent, so only the rendered content and label show.
    val containerColor =
        if (widget.showCard) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
    // Elevation depends only on isSelected, so a selected card is raised even outside edit mode,
    // while the border and clickability need isEditing.
    Card(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (isEditing && isSelected) {
                    Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.shapes.medium
                    )
                } else {
                    // A bare Modifier adds nothing, so then() leaves the chain unchanged when no
                    // border is needed.
                    Modifier
                }
            )
            .then(
                if (isEditing) Modifier.clickable(onClick = onClick)
                else Modifier
            ),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = if (isSelected) CardDefaults.cardElevation(defaultElevation = 4.dp) else CardDefaults.cardElevation()
    ) {
        // Assist up and down work from the current assistLevel, so level 2 sends 3 or 1 to
        // onAssistChange. No bounds are checked here, and a null rideRecordingState is passed on
        // as Idle.
        val functions = WidgetableFunctions(
            onWalkMode = onWalkMode,
            onRideModeToggle = onRideModeToggle,
            onAssistUp = { onAssistChange(motorUiState.assistLevel + 1) },
            onAssistDown = { onAssistChange(motorUiState.assistLevel - 1) },
            rideRecordingState = rideRecordingState ?: RideRecordingState.Idle,
            onRideRecordingStart = onRideRecordingStart,
            onRideRecordingPause = onRideRecordingPause,
            onRideRecordingStop = onRideRecordingStop,
            layoutLocked = layoutLocked,
            onLayoutLockToggle = onLayoutLockToggle
        )
        // The Box lets the resize icon overlay the content column and sit at the card's bottom-end
        // corner, independent of the column's centering.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label, when enabled, sits above the renderer's output in the same centered
                // column.
                if (widget.showLabel) {
                    Text(widget.label)
                }
                // The renderer is chosen from the widget itself and gets both UI states plus the
                // bundled callbacks.
                getWidgetRenderer(widget)
                    .Render(widget, motorUiState, auxiliaryUiState, functions)
            }
            // showResizeHandle forces the handle even when the card is not being edited or
            // selected.
            if ((isEditing && isSelected) || showResizeHandle) {
                Icon(
                    imageVector = Icons.Default.OpenInFull,
                    contentDescription = "Resize",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .size(RESIZE_HANDLE_SIZE)
                        .testTag(RESIZE_HANDLE_TAG)
                        .background(Color.Transparent)
                        .pointerInput(Unit) {
                            // Each move consumes its pointer change so enclosing gesture handlers
                            // do not also react, and onResize gets only the delta since the
                            // previous event rather than a total offset.
                            detectDragGestures(
                                onDragEnd = { onResizeEnd() },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    onResize(dragAmount)
                                }
                            )
                        }
                )
            }
        }
    }
}

/**
 * Maps a BarGraphWidget to a live motor reading: AMPS_TYPE_1 reads amps and WATTS_TYPE_1 reads
 * watts.
 */
@Composable
fun DisplayChartWidgets(motorUiState: MotorUiState, widget: BarGraphWidget) {
    val value =
        when (widget.widgetType) {
            WidgetType.AMPS_TYPE_1 -> {
                motorUiState.amps
            }
            WidgetType.WATTS_TYPE_1 -> {
                motorUiState.watts
            }
            else -> {
                // Any other type is logged and the early return draws nothing, so the widget's
                // area stays empty.
                Log.e("DashboardWidgetCard", "BarGraphWidget with unsupported type "+widget.widgetType)
                return
            }
        }
        // The chosen reading is drawn against the widget's own maxValue, with its exponential and
        // showMinMax flags.
        DisplayBarGraphWidget(
            currentValue =  value,
            maxValue = widget.maxValue,
            exponentialIncrease = widget.exponential,
            showMinMax = widget.showMinMax
        )
}

/**
 * Speed and its maximum come from the caller, and the widget supplies only the exponential and
 * showMinMax display flags.
 */
@Composable
fun DisplaySpeedGaugeWidget(speed: Double, maxSpeed: Double, widget: SpeedBarGraphWidget) {
    DisplayBarGraphWidget(
        currentValue = speed,
        maxValue = maxSpeed,
        exponentialIncrease = widget.exponential,
        showMinMax = widget.showMinMax
    )
}

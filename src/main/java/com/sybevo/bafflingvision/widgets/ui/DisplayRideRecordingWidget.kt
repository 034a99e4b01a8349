/*
 * Draws a full-height row of buttons for recording a ride; the buttons shown come from the
 * RideRecordingState passed in. A tap only calls back to the caller, so the row changes only when
 * the caller passes a new state. Each button is a RecordingButton weighted inside the row, so one
 * button fills the row and two split it.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.ride.RideRecordingState

/**
 * Holds no recording state: the buttons follow rideRecordingState. Idle offers Record; Recording
 * offers Pause and Stop; Paused offers Resume, which goes to onStartClick, and Stop.
 */
@Composable
fun DisplayRideRecordingWidget(
    rideRecordingState: RideRecordingState,
    onStartClick: () -> Unit,
    onPauseClick: () -> Unit,
    onStopClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (rideRecordingState) {
            RideRecordingState.Idle ->
                RecordingButton(Icons.Filled.FiberManualRecord, "Record", onStartClick)
            RideRecordingState.Recording -> {
                RecordingButton(Icons.Filled.Pause, "Pause", onPauseClick)
                RecordingButton(Icons.Filled.Stop, "Stop", onStopClick)
            }
            // Resume goes to onStartClick, the same callback as Record, so the caller can tell
            // starting from resuming only by the state it holds.
            RideRecordingState.Paused -> {
                RecordingButton(Icons.Filled.PlayArrow, "Resume", onStartClick)
                RecordingButton(Icons.Filled.Stop, "Stop", onStopClick)
            }
        }
    }
}

/**
 * Being a RowScope extension lets the button use weight(1f). With two buttons and the 4.dp
 * spacing, each gets half of the row width left after the single 4.dp gap.
 */
@Composable
private fun RowScope.RecordingButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = Modifier.weight(1f).fillMaxHeight()) {
        // The icon has no description because the Text beside it already names the action for
        // screen readers.
        Icon(imageVector = icon, contentDescription = null)
        Text(label)
    }
}

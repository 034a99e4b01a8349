package com.sybevo.bafflingvision

import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.sybevo.bafflingvision.motor.MotorNotificationText
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.state.isConnectionError
import kotlinx.coroutines.delay

private const val CONNECTED_BAR_TIMEOUT_MS = 4000L

/**
 * The motor link's state on Home, with Connect while the link is down and Disconnect while it is
 * up. While data streams the bar shows only for a while after each press ([interactions] counts
 * them), so it doesn't cover the dashboard.
 */
@Composable
fun MainDashboardLifecycleSnackBar(
    motorUiState: UiState,
    connectionType: ConnectionType,
    usbConnect: () -> Unit,
    disconnect: () -> Unit,
    modifier: Modifier = Modifier,
    interactions: Int = 0,
) {
    val streaming = motorUiState is UiState.UiData
    var visible by remember { mutableStateOf(true) }
    LaunchedEffect(interactions, streaming) {
        visible = true
        if (streaming) {
            delay(CONNECTED_BAR_TIMEOUT_MS)
            visible = false
        }
    }
    if (!visible || motorUiState == UiState.ServiceNotStarted) return
    val transport = connectionType.displayValue
    val text = if (streaming) "$transport connected"
    else MotorNotificationText.statusText(motorUiState, transport, DisplayUnit.METRIC)
    val down = motorUiState.isConnectionError
    Snackbar(
        modifier = modifier,
        action = {
            TextButton(onClick = if (down) usbConnect else disconnect) {
                Text(if (down) "Connect" else "Disconnect")
            }
        },
    ) { Text(text) }
}

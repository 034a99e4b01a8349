/*
 * Draws a battery widget from the motor state's battery value, plus a settings row that toggles
 * whether a graph is shown. The displayGraph flag links the two: the settings switch writes it
 * into a new widget copy, and Render reads it to pick the display.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.BatteryWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayBatteryWidget

object BatteryWidgetRenderer: WidgetRenderer<BatteryWidget> {
    @Composable
    override fun Render(
        widget: BatteryWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        DisplayBatteryWidget(motorUiState.battery, widget.displayGraph)
    }

    @Composable
    override fun RenderSettings(
        widget: BatteryWidget,
        onWidgetChange: (BatteryWidget) -> Unit
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "Show Graph",
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = widget.displayGraph,
                onCheckedChange = { onWidgetChange(widget.copy(displayGraph = it)) }
            )
        }
    }

}

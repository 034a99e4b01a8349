/*
 * Draws a bar graph widget and its settings panel with Compose. Render picks one motor reading by
 * the widget's type and passes it, with the widget's max value, exponential and min/max flags, to
 * DisplayBarGraphWidget. RenderSettings edits those three settings and reports each edit as a
 * changed copy through onWidgetChange, so the caller holds and stores the updated widget.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.DigitsOnlyField
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.BarGraphWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayBarGraphWidget

object BarGraphWidgetRenderer : WidgetRenderer<BarGraphWidget> {
    @Composable
    override fun Render(
        widget: BarGraphWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // Maps the widget type to a Double reading; any type not listed here draws as 0.0.
        val value = when (widget.widgetType) {
            WidgetType.AMPS_TYPE_1 -> motorUiState.amps
            WidgetType.WATTS_TYPE_1 -> motorUiState.watts
            WidgetType.TORQUE_TYPE_1 -> motorUiState.torque.toDouble()
            // Converts millivolts to volts, for example 12600 becomes 12.6.
            WidgetType.VOLTAGE_TYPE_1 -> motorUiState.batteryVoltageMilliVolts / 1000.0
            // A missing extended state or charge percent falls back to 0.0.
            WidgetType.STATE_OF_CHARGE_TYPE_1 -> motorUiState.extended?.stateOfChargePercent?.toDouble() ?: 0.0
            else -> 0.0
        }
        DisplayBarGraphWidget(
            value,
            widget.maxValue,
            widget.exponential,
            widget.showMinMax
        )
    }

    @Composable
    override fun RenderSettings(widget: BarGraphWidget, onWidgetChange: (BarGraphWidget) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Exponential Increase", Modifier.weight(1f))
            // The switch only shows the new position once the caller passes back the copied
            // widget.
            Switch(widget.exponential, {
                onWidgetChange(widget.copy(exponential = it))
            })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show Min/Max", Modifier.weight(1f))
            Switch(widget.showMinMax, {
                onWidgetChange(widget.copy(showMinMax = it))
            })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max Value", Modifier.weight(1f))
            // The caller gets a copy with the new max value and must pass it back for the field's
            // value to change.
            DigitsOnlyField(value = widget.maxValue, onValueChange = {
                onWidgetChange(widget.copy(maxValue = it))
            }, resetKey = widget.id)
        }
    }
}

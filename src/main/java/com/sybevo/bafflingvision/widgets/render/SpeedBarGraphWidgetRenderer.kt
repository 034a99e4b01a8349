/*
 * Draws a speed bar graph from live motor state and builds the settings panel that edits the
 * widget. Render reads the current and maximum speed, converts both to miles when the widget's
 * unit is not metric, and passes them with the two display flags to the bar graph composable.
 * RenderSettings never changes the widget in place. Each control reports a changed copy through
 * onWidgetChange, so the shown values move only once the caller passes the updated widget back in.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.DropdownSettingVertical
import com.sybevo.bafflingvision.util.kmToMiles
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.SpeedBarGraphWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayBarGraphWidget

/**
 * A stateless singleton, so one instance serves every SpeedBarGraphWidget.
 */
object SpeedBarGraphWidgetRenderer : WidgetRenderer<SpeedBarGraphWidget> {

    @Composable
    override fun Render(
        widget: SpeedBarGraphWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // Speeds arrive in km/h and are converted for the widget's unit.
        val imperial = widget.displayUnits != DisplayUnit.METRIC
        // Both values go through the same check, so the speed and its maximum stay on one scale,
        // and any unit other than METRIC takes the miles path.
        DisplayBarGraphWidget(
            if (imperial) kmToMiles(motorUiState.speed) else motorUiState.speed,
            if (imperial) kmToMiles(motorUiState.maxSpeed) else motorUiState.maxSpeed,
            widget.exponential, widget.showMinMax,
        )
    }

    @Composable
    override fun RenderSettings(
        widget: SpeedBarGraphWidget,
        onWidgetChange: (SpeedBarGraphWidget) -> Unit
    ) {
        // Whether the dropdown is open lives only in this composition and is never stored in the
        // widget.
        var expanded by remember { mutableStateOf(false) }
        // The names are built once, and a picked name maps back to the first entry whose
        // displayName matches it.
        val unitNames = remember { DisplayUnit.entries.map { it.displayName } }

        DropdownSettingVertical(
            label = "Display Unit",
            currentValue = widget.displayUnits.displayName,
            expanded = expanded,
            onExpandedChange = { expanded = it },
            options = unitNames,
            onOptionSelected = { newUnitName ->
                val newUnit = DisplayUnit.entries.find { it.displayName == newUnitName }
                if (newUnit != null && newUnit != widget.displayUnits) {
                    // A name with no match, or the unit already set, is ignored, so onWidgetChange
                    // is not called.
                    onWidgetChange(widget.copy(displayUnits = newUnit))
                }
            }
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the label the spare width and pushes the switch to the end of the
            // row.
            Text("Exponential Increase", modifier = Modifier.weight(1f))
            // The checked state mirrors the widget, so a toggle shows only after the caller
            // supplies the new copy.
            Switch(
                checked = widget.exponential,
                onCheckedChange = { onWidgetChange(widget.copy(exponential = it)) }
            )
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Show Min/Max", modifier = Modifier.weight(1f))
            Switch(
                checked = widget.showMinMax,
                onCheckedChange = { onWidgetChange(widget.copy(showMinMax = it)) }
            )
        }
    }
}

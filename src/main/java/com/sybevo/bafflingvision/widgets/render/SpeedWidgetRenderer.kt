/*
 * Draws the speed readout for a SpeedWidget and builds the settings panel for it. Render passes
 * the motor speed, the chosen unit and the show-units flag to DisplaySpeedTextWidget.
 * RenderSettings offers a dropdown of DisplayUnit names and a switch, and reports each edit
 * through onWidgetChange as a copy of the widget. Both controls read their shown values from the
 * widget passed in, so the caller must pass the updated widget back for the controls to change.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.DropdownSettingVertical
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.SpeedWidget
import com.sybevo.bafflingvision.widgets.ui.DisplaySpeedTextWidget

object SpeedWidgetRenderer : WidgetRenderer<SpeedWidget> {

    @Composable
    override fun Render(
        widget: SpeedWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The raw motor speed goes in km/h; widget.displayUnit decides how it is shown.
        DisplaySpeedTextWidget(
            speed = motorUiState.speed,
            unit = widget.displayUnit,
            showUnits = widget.displayUnits
        )
    }

    @Composable
    override fun RenderSettings(widget: SpeedWidget, onWidgetChange: (SpeedWidget) -> Unit) {
        // Only the dropdown's open or closed state lives here, and remember keeps it across
        // recompositions apart from the widget.
        val expanded = remember { mutableStateOf(false) }
        // The names are built once, and a selection is matched back to its entry by name, so
        // entries sharing a displayName would resolve to the first one.
        val unitNames = remember { DisplayUnit.entries.map { it.displayName } }

        DropdownSettingVertical(
            label = "Display Unit",
            currentValue = widget.displayUnit.displayName,
            expanded = expanded.value,
            onExpandedChange = { expanded.value = it },
            options = unitNames,
            onOptionSelected = { newUnitName ->
                DisplayUnit.entries.firstOrNull { it.displayName == newUnitName }?.let { newUnit ->
                    if (newUnit != widget.displayUnit) {
                        // Choosing the unit that is already set sends no change.
                        onWidgetChange(widget.copy(displayUnit = newUnit))
                    }
                }
            }
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp)
        )

        Row (
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Show units",
                modifier = Modifier.weight(1f)
            )
            // Unlike the dropdown, there is no equality check here: every toggle sends a copy with
            // the new flag.
            Switch(
                checked = widget.displayUnits,
                onCheckedChange = { isSelected ->
                    onWidgetChange(widget.copy(displayUnits = isSelected))
                }
            )
        }
    }
}

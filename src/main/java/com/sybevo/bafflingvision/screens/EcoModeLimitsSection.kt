/*
 * Renders the Eco Mode settings block: a heading, a short description, a speed dropdown and, for
 * two motor types, a power dropdown. Values arrive from the caller and leave only through the two
 * change callbacks, so the caller owns the stored limits, while the section itself keeps only
 * which dropdown is open. Speed is passed in and out in km/h and converted for display when the
 * unit is not metric.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.ui.components.DropdownSetting
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.util.kmToMiles
import com.sybevo.bafflingvision.util.milesToKm
import kotlin.math.roundToInt

/**
 * Eco Mode speed and power limits. Eco max speed is selectable from a fixed list in the active
 * display unit; eco max power is only shown for the factory Z8/Z2 motors and is selectable
 * from 1..255 W.
 */
@Composable
fun EcoModeLimitsSection(
    ecoMaxSpeed: Int,
    ecoMaxPower: Int,
    motorType: MotorType,
    displayUnit: DisplayUnit,
    onMaxSpeedChange: (Int) -> Unit,
    onMaxPowerChange: (Int) -> Unit,
) {
    // Each dropdown has its own open flag, remembered across recompositions, so opening one does
    // not open the other.
    var speedExpanded by remember { mutableStateOf(false) }
    var powerExpanded by remember { mutableStateOf(false) }

    // Speed presets, shown in the active display unit. Selections are stored in km/h.
    val speedOptions = if (displayUnit == DisplayUnit.METRIC) {
        listOf(15, 20, 25, 30, 35, 45, 60, 70, 80, 90, 99).map { it.toString() }
    } else {
        ((10..60 step 5) + 62).map { it.toString() }
    }
    // Every whole watt from 1 to 255 becomes a string option, 255 entries in all.
    val powerOptions = (1..255 step 1).map { it.toString() }

    // Any other motor type gets no power dropdown, though ecoMaxPower is still accepted and simply
    // ignored.
    val showPower = motorType == MotorType.TSD_FACTORY_Z8 || motorType == MotorType.TSD_FACTORY_Z2

    Text("Eco Mode Limits", style = MaterialTheme.typography.titleLarge)
    Text(
        text = "The reduced caps applied while riding in Eco (restricted) mode.",
        style = MaterialTheme.typography.bodySmall
    )

    DropdownSetting(
        label = "Eco Max Speed (${displayUnit.displayName})",
        currentValue = if (displayUnit == DisplayUnit.METRIC) ecoMaxSpeed.toString() else kmToMiles(ecoMaxSpeed).toString(),
        expanded = speedExpanded,
        onExpandedChange = { speedExpanded = it },
        options = speedOptions
    ) { selected ->
        val kmh = if (displayUnit == DisplayUnit.METRIC) selected.toInt() else milesToKm(selected.toDouble()).roundToInt()
        // A non-metric choice has already been converted to km/h and rounded to a whole number
        // above; the callback fires only when that result differs from the current value, so
        // picking an entry that maps to the stored speed sends nothing.
        if (kmh != ecoMaxSpeed) onMaxSpeedChange(kmh)
    }

    if (showPower) {
        DropdownSetting(
            label = "Eco Max Power (Watts)",
            currentValue = ecoMaxPower.toString(),
            expanded = powerExpanded,
            onExpandedChange = { powerExpanded = it },
            options = powerOptions
        ) { selected ->
            val watts = selected.toInt()
            // As with speed, choosing the wattage already stored triggers no callback.
            if (watts != ecoMaxPower) onMaxPowerChange(watts)
        }
    }
}

@Preview(showBackground = true, name = "Factory Z8 — speed + power")
@Composable
private fun EcoModeLimitsSectionFactoryPreview() {
    BafflingVisionTheme(true) {
        EcoModeLimitsSection(
            ecoMaxSpeed = 20,
            ecoMaxPower = 127,
            motorType = MotorType.TSD_FACTORY_Z8,
            displayUnit = DisplayUnit.METRIC,
            onMaxSpeedChange = {},
            onMaxPowerChange = {}
        )
    }
}

/**
 * This preview uses the same values and theme as the one above and differs only in motor type, so
 * it shows the section without the power dropdown.
 */
@Preview(showBackground = true, name = "Non-factory — speed only")
@Composable
private fun EcoModeLimitsSectionSpeedOnlyPreview() {
    BafflingVisionTheme(true) {
        EcoModeLimitsSection(
            ecoMaxSpeed = 20,
            ecoMaxPower = 127,
            motorType = MotorType.BAFANG,
            displayUnit = DisplayUnit.METRIC,
            onMaxSpeedChange = {},
            onMaxPowerChange = {}
        )
    }
}

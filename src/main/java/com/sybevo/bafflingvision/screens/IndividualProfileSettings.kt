/*
 * Renders the settings for one motor profile: a title, a speed-limit switch and two dropdowns, one
 * for max speed and one for max power. Each change copies the profile with one field replaced and
 * passes the copy to saveProfile. The composable keeps only the dropdowns' open state, so the
 * values it shows update only when a new profile is passed in. Speed is stored in km/h and
 * converted to and from the display unit at the dropdown. Three previews render it with the same
 * sample profile.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.ui.components.DropdownSetting
import com.sybevo.bafflingvision.ui.components.SwitchSetting
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.util.kmToMiles
import com.sybevo.bafflingvision.util.milesToKm
import kotlin.math.roundToInt

@Composable
fun IndividualProfileSettings(
    profile: MotorProfile,
    motorType: MotorType,
    displayUnit: DisplayUnit,
    saveProfile: (MotorProfile) -> Unit
){
    // There are 255 options, the strings "1" through "255", so only values in that range can be
    // chosen.
    val allowedWattOptions = (1..255).toList().map { it.toString() }
    // remember keeps each dropdown's expanded flag across recompositions, and onExpandedChange is
    // the only thing that changes it.
    var showMaxPowerOptions = remember { mutableStateOf(false) }

    var showMaxSpeedOptions = remember { mutableStateOf(false) }
    val speedOptions = if (displayUnit == DisplayUnit.METRIC) { listOf(15, 20, 25, 30, 35, 45, 60, 70, 80, 90, 99).map { it.toString() } } else {(10..60 step 5).map { it.toString() } + 62.toString()}
    Text("${profile.motorProfileType.displayName} Mode", style = MaterialTheme.typography.titleLarge)
    SwitchSetting("Enable speed limit", profile.maxSpeedEnabled) {
        saveProfile(profile.copy(maxSpeedEnabled = it))
    }
    DropdownSetting(
        label = "Max Speed (${displayUnit.displayName})",
        currentValue = if (displayUnit == DisplayUnit.METRIC){profile.maxSpeed.toString()} else { kmToMiles(profile.maxSpeed).toString() },
        expanded = showMaxSpeedOptions.value,
        onExpandedChange = { showMaxSpeedOptions.value = it },
        options = speedOptions
    ) { selected ->
        // Options are shown in the display unit; the profile stores km/h
        val maxSpeed = if (displayUnit == DisplayUnit.METRIC) (selected.toInt()) else milesToKm(selected.toDouble()).roundToInt()
        // Selecting the value that is already stored does not call saveProfile. In imperial mode
        // the comparison uses the rounded km/h result.
        if (maxSpeed != profile.maxSpeed) {
            saveProfile(profile.copy(maxSpeed = maxSpeed))
        }
    }


    DropdownSetting(
        label = "Max Power (for display only) Watts",
        currentValue = profile.maxPower.toString(),
        expanded = showMaxPowerOptions.value,
        onExpandedChange = { showMaxPowerOptions.value = it },
        options = allowedWattOptions
    ) { selected ->
        val maxPower = selected.toInt()
        // As with speed, a save happens only when the chosen wattage differs from the stored one.
        if (maxPower != profile.maxPower) {
            saveProfile(profile.copy(maxPower = maxPower))
        }
    }
}

/**
 * Uses the theme flag true with a metric sample profile whose speed is 90 km/h.
 */
@Composable
@Preview(showBackground = true, widthDp = 400, heightDp = 800)
private fun IndividualProfileSettingsPreview(){
    BafflingVisionTheme(true) {
        IndividualProfileSettings(
            profile = MotorProfile(
                maxSpeed = 90,
                maxSpeedEnabled = true,
                maxPower = 100,
                motorProfileType = MotorProfileType.STANDARD),
            motorType = MotorType.TSD_FACTORY_Z8,
            displayUnit = DisplayUnit.METRIC,
            saveProfile = {}
        )
    }
}

/**
 * Same as the first preview except the theme flag is false.
 */
@Composable
@Preview(showBackground = true, widthDp = 400, heightDp = 800)
private fun IndividualProfileSettingsPreviewLight(){
    BafflingVisionTheme(false) {
        IndividualProfileSettings(
            profile = MotorProfile(
                maxSpeed = 90,
                maxSpeedEnabled = true,
                maxPower = 100,
                motorProfileType = MotorProfileType.STANDARD),
            motorType = MotorType.TSD_FACTORY_Z8,
            displayUnit = DisplayUnit.METRIC,
            saveProfile = {}
        )
    }
}


/**
 * Same arguments as the first preview, including the theme flag true.
 */
@Composable
@Preview(showBackground = true, widthDp = 400, heightDp = 800)
private fun IndividualProfileSettingsMulti(){
    BafflingVisionTheme(true) {
        IndividualProfileSettings(
            profile = MotorProfile(
                maxSpeed = 90,
                maxSpeedEnabled = true,
                maxPower = 100,
                motorProfileType = MotorProfileType.STANDARD),
            motorType = MotorType.TSD_FACTORY_Z8,
            displayUnit = DisplayUnit.METRIC,
            saveProfile = {  }
        )
    }
}

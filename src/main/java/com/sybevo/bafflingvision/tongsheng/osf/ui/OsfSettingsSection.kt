/*
 * Renders the firmware settings panel as a column of dropdown and switch rows. Every row reads
 * from the passed osfPrefs and writes back only through onSettingsChanged, with a copy that
 * changes one field. The composable keeps no copy of the settings, so a choice appears on screen
 * only after the caller stores the new object and recomposes with it. Its one piece of local state
 * is the key of the open dropdown, which each row compares against its own key, so opening one row
 * closes any other. Advanced, boost, smooth-start and calibration rows appear only when their
 * governing flag or motor type allows.
 */
package com.sybevo.bafflingvision.tongsheng.osf.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import com.sybevo.bafflingvision.ui.components.DropdownSetting
import com.sybevo.bafflingvision.ui.components.SwitchSetting

/**
 * OSF-specific settings section
 */
@Composable
fun OsfSettingsSection(
    osfPrefs: TsdOsfSettings,
    motorType: MotorType,
    onSettingsChanged: (TsdOsfSettings) -> Unit
) {
    // Key of the dropdown that is currently open, if any
    var activeDropdownKey by remember { mutableStateOf<String?>(null) }

    // Each row builds its option labels from numbers plus a unit suffix and parses the chosen
    // label back by stripping that suffix, so label format and parsing must stay in step. Each
    // row's key string must also be unique, or two rows would open together.
    Text(
        text = "Open Source Firmware settings",
        style = MaterialTheme.typography.titleLarge
    )

    // ===== Battery Settings =====
    DropdownSetting(
        label = "Battery Voltage",
        currentValue = "${osfPrefs.batteryVoltage.intVoltage}V",
        expanded = activeDropdownKey == "osf_battery_voltage",
        onExpandedChange = { activeDropdownKey = if (it) "osf_battery_voltage" else null },
        options = BatteryVoltage.entries
            .filter { it.isTsdCompatible }
            .map { "${it.intVoltage}V" },
        onOptionSelected = {
            val voltage = it.dropLast(1).toIntOrNull()
            BatteryVoltage.entries
                .firstOrNull { v -> voltage != null && v.intVoltage == voltage }
                .also { batteryVoltage ->
                    if (batteryVoltage != null && batteryVoltage != osfPrefs.batteryVoltage) {
                        // This fires only when the parsed voltage names an entry and differs from
                        // the stored one, so reselecting the current value or picking a label that
                        // fails to parse sends nothing. For example, "48V" drops to "48" and
                        // matches the entry whose intVoltage is 48. The lookup runs over all
                        // entries, not only the TSD-compatible ones listed as options.
                        onSettingsChanged(
                            osfPrefs.copy(batteryVoltage = batteryVoltage)
                        )
                    }
                }
        }
    )

    // ===== Motor Control Settings =====
    DropdownSetting(
        label = "Startup Assist Mode",
        currentValue = osfPrefs.startupMotorMode.displayText,
        expanded = activeDropdownKey == "startup_mode",
        onExpandedChange = { activeDropdownKey = if (it) "startup_mode" else null },
        options = TongshengOSFMotorUART.TSDMotorModes.entries.map { it.displayText },
        onOptionSelected = {
            onSettingsChanged(osfPrefs.copy(startupMotorMode = TongshengOSFMotorUART.TSDMotorModes.entries.firstOrNull { modes -> modes.displayText == it } ?: TongshengOSFMotorUART.TSDMotorModes.POWER))
        }
    )

    // Zero stands for Unlimited both ways: a stored 0 shows as "Unlimited", and picking it writes
    // 0. The other options run from 50W to 750W in steps of 50, which gives 15 values, and a label
    // such as "300W" is parsed by dropping the trailing "W".
    DropdownSetting(
        label = "Motor Max Power",
        currentValue = if (osfPrefs.motorMaxPowerWatts == 0) "Unlimited" else "${osfPrefs.motorMaxPowerWatts}W",
        expanded = activeDropdownKey == "max_power",
        onExpandedChange = { activeDropdownKey = if (it) "max_power" else null },
        options = listOf("Unlimited") + (50..750 step 50).map { "${it}W" },
        onOptionSelected = {
            onSettingsChanged(osfPrefs.copy(motorMaxPowerWatts = if (it == "Unlimited") 0 else it.dropLast(1).toInt()))
        })

    // ===== Advanced Settings Master Toggle =====
    SwitchSetting(
        label = "Advanced",
        checked = osfPrefs.advancedSettingsEnabled,
        onCheckedChange = { onSettingsChanged(osfPrefs.copy(advancedSettingsEnabled = it)) }
    )

    // Hiding these rows does not reset their fields. Switching Advanced off copies only the flag,
    // so every stored advanced value stays in osfPrefs unchanged.
    if (osfPrefs.advancedSettingsEnabled) {
        // Battery Advanced
        DropdownSetting(
            label = "Battery Current Max",
            currentValue = "${(osfPrefs.batteryCurrentMax.toInt() and 0xFF)}A",
            expanded = activeDropdownKey == "batt_current",
            onExpandedChange = { activeDropdownKey = if (it) "batt_current" else null },
            options = BatteryVoltage.entries.map { it.maxAmpsTsd }.map { "${it.toInt()}A" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(batteryCurrentMax = it.dropLast(1).toInt().toByte()))
            })

        // Capacity is an Int, so dropLast(2) strips "Wh" and no byte conversion applies. The
        // options run from 100 to 1000 Wh in steps of 50, which gives 19 values.
        DropdownSetting(
            label = "Battery Capacity",
            currentValue = "${osfPrefs.batteryCapacityWh}Wh",
            expanded = activeDropdownKey == "batt_capacity",
            onExpandedChange = { activeDropdownKey = if (it) "batt_capacity" else null },
            options = (100..1000 step 50).map { "${it}Wh" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(batteryCapacityWh = it.dropLast(2).toInt()))
            })

        // Motor Acceleration
        DropdownSetting(
            label = "Motor Acceleration",
            currentValue = "${(osfPrefs.motorAccelerationAdjust.toInt() and 0xFF)}%",
            expanded = activeDropdownKey == "motor_accel",
            onExpandedChange = { activeDropdownKey = if (it) "motor_accel" else null },
            options = (0..100 step 5).map { "${it}%" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(motorAccelerationAdjust = it.dropLast(1).toInt().toByte()))
            })

        // Percent fields are stored as signed bytes. Masking with 0xFF shows them as 0..255, and
        // toByte on write keeps the low 8 bits, so every option from 0% to 100% round-trips
        // unchanged.
        DropdownSetting(
            label = "Motor Deceleration",
            currentValue = "${(osfPrefs.motorDecelerationAdjust.toInt() and 0xFF)}%",
            expanded = activeDropdownKey == "motor_decel",
            onExpandedChange = { activeDropdownKey = if (it) "motor_decel" else null },
            options = (0..100 step 5).map { "${it}%" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(motorDecelerationAdjust = it.dropLast(1).toInt().toByte()))
            })

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // Temperature labels drop two characters, the degree sign and "C", before parsing. The
        // minimum list (50 to 75) and the maximum list (75 to 100) meet only at 75, so any pair
        // picked from them keeps the minimum at or below the maximum.
        Text("Temperature values", style = MaterialTheme.typography.titleLarge)
        // Temperature Range (for UI display)
        DropdownSetting(
            label = "Temperature Min",
            currentValue = "${osfPrefs.uiTemperatureMinimum.toInt() and 0xFF}°C",
            expanded = activeDropdownKey == "temp_min",
            onExpandedChange = { activeDropdownKey = if (it) "temp_min" else null },
            options = (50..75 step 5).map { "${it}°C" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(uiTemperatureMinimum = it.dropLast(2).toInt().toByte()))
            })

        DropdownSetting(
            label = "Temperature Max",
            currentValue = "${osfPrefs.uiTemperatureMaximum.toInt() and 0xFF}°C",
            expanded = activeDropdownKey == "temp_max",
            onExpandedChange = { activeDropdownKey = if (it) "temp_max" else null },
            options = (75..100 step 5).map { "${it}°C" },
            onOptionSelected = {
                onSettingsChanged(osfPrefs.copy(uiTemperatureMaximum = it.dropLast(2).toInt().toByte()))
            })
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Boost Mode
        Text("Boost settings", style = MaterialTheme.typography.titleLarge)
        // The feature flags are nested, so the switch copies featureFlags with one flag changed
        // and then copies osfPrefs with the new flags. The other flags keep their values.
        SwitchSetting(
            label = "Startup Boost",
            checked = osfPrefs.featureFlags.startupBoostEnabled,
            onCheckedChange = { onSettingsChanged(osfPrefs.copy(featureFlags = osfPrefs.featureFlags.copy(startupBoostEnabled = it))) }
        )

        // The two boost rows exist only while the flag is on. Turning the flag off keeps the
        // stored factor and step.
        if (osfPrefs.featureFlags.startupBoostEnabled) {
            // These options are bare numbers with no unit, so they are parsed directly by toInt.
            // The top value 250 exceeds Byte range: 250.toByte() stores -6, and -6 and 0xFF reads
            // back as 250, so the row still shows 250.
            DropdownSetting(
                label = "Boost Torque Factor",
                currentValue = (osfPrefs.startupBoostTorqueFactor.toInt() and 0xFF).toString(),
                expanded = activeDropdownKey == "boost_torque",
                onExpandedChange = { activeDropdownKey = if (it) "boost_torque" else null },
                options = (50..250 step 50).map { it.toString() },
                onOptionSelected = {
                    onSettingsChanged(osfPrefs.copy(startupBoostTorqueFactor = it.toInt().toByte()))
                })

            // Steps run from 5 to 50 in fives, which gives 10 options, all within positive byte
            // range.
            DropdownSetting(
                label = "Boost Cadence Step",
                currentValue = (osfPrefs.startupBoostCadenceStep.toInt() and 0xFF).toString(),
                expanded = activeDropdownKey == "boost_cadence",
                onExpandedChange = { activeDropdownKey = if (it) "boost_cadence" else null },
                options = (5..50 step 5).map { it.toString() },
                onOptionSelected = {
                    onSettingsChanged(osfPrefs.copy(startupBoostCadenceStep = it.toInt().toByte()))
                })
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Smooth startup", style = MaterialTheme.typography.titleLarge)

        SwitchSetting(
            label = "Smooth Start",
            checked = osfPrefs.featureFlags.smoothStartEnabled,
            onCheckedChange = { onSettingsChanged(osfPrefs.copy(featureFlags = osfPrefs.featureFlags.copy(smoothStartEnabled = it))) }
        )

        if (osfPrefs.featureFlags.smoothStartEnabled) {
            // The ramp-up row follows the same gate as the boost rows and shows only while Smooth
            // Start is on. Its options run from 5 to 100 in fives, which gives 20 values.
            DropdownSetting(
                label = "Smooth Start %",
                currentValue = (osfPrefs.smoothStartRampUpPercent.toInt() and 0xFF).toString(),
                expanded = activeDropdownKey == "smooth_pct",
                onExpandedChange = { activeDropdownKey = if (it) "smooth_pct" else null },
                options = (5..100 step 5).map { it.toString() },
                onOptionSelected = {
                    onSettingsChanged(osfPrefs.copy(smoothStartRampUpPercent = it.toInt().toByte()))
                })
        }
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

    // The calibration header is drawn for every motor type. The rows under it appear only for the
    // three OSF motor types tested below, so any other type gets just the header.
    Text("Motor calibration", style = MaterialTheme.typography.titleLarge)
    // Weighted Calibration
    if (motorType == MotorType.TSD_TSDZ8_OSF || motorType == MotorType.TSD_TSDZ2_36V_OSF || motorType == MotorType.TSD_TSDZ2_48V_OSF) {
        Text("Torque Sensor Calibration", style = MaterialTheme.typography.titleMedium)
        // Only the two TSDZ2 types get the enable switch; the TSDZ8 type has none.
        if (motorType == MotorType.TSD_TSDZ2_36V_OSF || motorType == MotorType.TSD_TSDZ2_48V_OSF) {
            SwitchSetting(
                label = "Enable Calibration",
                checked = osfPrefs.featureFlags.torqueSensorCalibrationEnabled,
                onCheckedChange = { onSettingsChanged(osfPrefs.copy(featureFlags = osfPrefs.featureFlags.copy(torqueSensorCalibrationEnabled = it))) }
            )
        }

        // For TSDZ8 the ADC rows always show, and the flag is neither shown nor changed here. For
        // the TSDZ2 types the rows follow the stored flag.
        if (motorType == MotorType.TSD_TSDZ8_OSF || osfPrefs.featureFlags.torqueSensorCalibrationEnabled) {
            // ADC values are plain Ints, so no byte masking is needed. The unweighted options run
            // from 50 to 300 in tens, which gives 26 values, and the weighted options run from 100
            // to 500 in tens, which gives 41.
            DropdownSetting(
                label = "Unweighted ADC Value",
                currentValue = osfPrefs.torqueSensorUnweightedValue.toString(),
                expanded = activeDropdownKey == "torque_unweighted",
                onExpandedChange = { activeDropdownKey = if (it) "torque_unweighted" else null },
                options = (50..300 step 10).map { it.toString() },
                onOptionSelected = {
                    onSettingsChanged(osfPrefs.copy(torqueSensorUnweightedValue = it.toInt()))
                })

            DropdownSetting(
                label = "Weighted ADC Value",
                currentValue = osfPrefs.torqueSensorWeightedValue.toString(),
                expanded = activeDropdownKey == "torque_weighted",
                onExpandedChange = { activeDropdownKey = if (it) "torque_weighted" else null },
                options = (100..500 step 10).map { it.toString() },
                onOptionSelected = {
                    onSettingsChanged(osfPrefs.copy(torqueSensorWeightedValue = it.toInt()))
                })
        }
    }
// Extra Sensor
    DropdownSetting(
        label = "Extra Sensor",
        currentValue = when (osfPrefs.extraSensorType) {
            // This when has no else branch, so as an expression over the enum it must be
            // exhaustive, and adding a constant fails to compile here until the constant gets a
            // label. The write mapping below instead falls back to NONE for any unmatched label.
            TsdOsfSettings.ExtraSensorType.NONE -> "None"
            TsdOsfSettings.ExtraSensorType.THROTTLE -> "Throttle"
            TsdOsfSettings.ExtraSensorType.TEMPERATURE -> "Temperature"
        },
        expanded = activeDropdownKey == "extra_sensor",
        onExpandedChange = { activeDropdownKey = if (it) "extra_sensor" else null },
        options = listOf("None", "Throttle", "Temperature"),
        onOptionSelected = {
            onSettingsChanged(
                osfPrefs.copy(
                    extraSensorType = when (it) {
                        "Throttle" -> TsdOsfSettings.ExtraSensorType.THROTTLE
                        "Temperature" -> TsdOsfSettings.ExtraSensorType.TEMPERATURE
                        else -> TsdOsfSettings.ExtraSensorType.NONE
                    }
                )
            )
        }
    )

    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

}

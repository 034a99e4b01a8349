/*
 * Copies a whole TsdOsfSettings snapshot into separate preference keys in one edit. Fields
 * converted with toInt() and 0xFF are stored as values from 0 to 255. The on/off flags come from
 * the nested featureFlags object. Three fields are stored through their name property, and the
 * rest are written as they are.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings

internal class SetOsfSettingsEdit(
    private val settings: TsdOsfSettings,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        // Byte-sized settings are stored as unsigned values
        preferences[PreferencesRepository.OSF_TEMP_MIN] = (settings.uiTemperatureMinimum.toInt() and 0xFF)
        // The mask stops a negative byte from turning into a negative Int. A raw -1 (0xFF) is
        // stored as 255, not -1.
        preferences[PreferencesRepository.OSF_TEMP_MAX] = (settings.uiTemperatureMaximum.toInt() and 0xFF)
        // Flags are read from settings.featureFlags, not from settings itself, and are assigned
        // directly.
        preferences[PreferencesRepository.OSF_STARTUP_BOOST] =
            (settings.featureFlags.startupBoostEnabled)
        preferences[PreferencesRepository.OSF_BOOST_TORQUE] =
            (settings.startupBoostTorqueFactor.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_BOOST_CADENCE] =
            (settings.startupBoostCadenceStep.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_SMOOTH_START] =
            (settings.featureFlags.smoothStartEnabled)
        preferences[PreferencesRepository.OSF_SMOOTH_START_PCT] =
            (settings.smoothStartRampUpPercent.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_TORQUE_CAL] =
            (settings.featureFlags.torqueSensorCalibrationEnabled)
        // Both torque sensor values skip masking, so they keep whatever range their own type
        // allows.
        preferences[PreferencesRepository.OSF_TORQUE_UNWEIGHTED] =
            (settings.torqueSensorUnweightedValue)
        preferences[PreferencesRepository.OSF_TORQUE_WEIGHTED] =
            (settings.torqueSensorWeightedValue)
        // Stored by name, so reading the value back needs a constant with the same name.
        preferences[PreferencesRepository.OSF_EXTRA_SENSOR] =
            (settings.extraSensorType.name)
        // Motor max power in watts is written unmasked, unlike the byte fields around it.
        preferences[PreferencesRepository.OSF_MOTOR_MAX_POWER] =
            (settings.motorMaxPowerWatts)
        preferences[PreferencesRepository.OSF_MOTOR_ACCEL] =
            (settings.motorAccelerationAdjust.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_MOTOR_DECEL] =
            (settings.motorDecelerationAdjust.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_STARTUP_MODE] =
            (settings.startupMotorMode.name)
        preferences[PreferencesRepository.OSF_BATTERY_VOLTAGE] =
            (settings.batteryVoltage.name)
        // Masked like the other byte fields. A raw -56 is stored as 200.
        preferences[PreferencesRepository.OSF_BATTERY_CURRENT_MAX] =
            (settings.batteryCurrentMax.toInt() and 0xFF)
        preferences[PreferencesRepository.OSF_BATTERY_CAPACITY_WH] =
            (settings.batteryCapacityWh)
        preferences[PreferencesRepository.OSF_ADVANCED] =
            (settings.advancedSettingsEnabled)
    }
}

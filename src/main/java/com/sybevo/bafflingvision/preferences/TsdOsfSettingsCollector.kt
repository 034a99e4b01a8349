/*
 * Turns each stored preferences snapshot into a TsdOsfSettings value and passes it downstream. The
 * collector wraps the downstream collector and reads every Preferences it gets in emit key by key
 * from PreferencesRepository constants. Missing keys are replaced by fixed defaults, and one
 * settings object is emitted per snapshot. Integers are narrowed with toByte where the settings
 * field is a byte, and enum fields are matched by stored name. No state is kept between emissions,
 * so each result depends only on the latest snapshot.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences

import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Sits on the Preferences side of an upstream flow; the repository is used only to resolve the
 * battery voltage entry.
 */
class TsdOsfSettingsCollector(
    private val collector: FlowCollector<TsdOsfSettings>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * Suspends until the downstream collector returns, so the upstream does not deliver the next
     * snapshot before this one is handled.
     */
    override suspend fun emit(value: Preferences) {
        // OSF_TORQUE_CAL is read twice below, for usingTorqueCalibration and for the feature flag,
        // both defaulting to true, so the two values always match.
        val prefs = value
        // Fields not kept in preferences keep their constructor defaults.
        collector.emit(
            TsdOsfSettings(
                usingTorqueCalibration = prefs[PreferencesRepository.OSF_TORQUE_CAL] ?: true,

                uiTemperatureMinimum = (prefs[PreferencesRepository.OSF_TEMP_MIN] ?: 65).toByte(),
                uiTemperatureMaximum = (prefs[PreferencesRepository.OSF_TEMP_MAX] ?: 95).toByte(),

                startupBoostTorqueFactor = (prefs[PreferencesRepository.OSF_BOOST_TORQUE] ?: 150).toByte(),
                startupBoostCadenceStep = (prefs[PreferencesRepository.OSF_BOOST_CADENCE] ?: 20).toByte(),
                smoothStartRampUpPercent = (prefs[PreferencesRepository.OSF_SMOOTH_START_PCT] ?: 35).toByte(),

                torqueSensorUnweightedValue = prefs[PreferencesRepository.OSF_TORQUE_UNWEIGHTED] ?: 150,
                torqueSensorWeightedValue = prefs[PreferencesRepository.OSF_TORQUE_WEIGHTED] ?: 300,

                featureFlags = TsdOsfSettings.FeatureFlags(
                    startupBoostEnabled = prefs[PreferencesRepository.OSF_STARTUP_BOOST] ?: false,
                    smoothStartEnabled = prefs[PreferencesRepository.OSF_SMOOTH_START] ?: false,
                    torqueSensorCalibrationEnabled = prefs[PreferencesRepository.OSF_TORQUE_CAL] ?: true
                ),

                extraSensorType = TsdOsfSettings.ExtraSensorType.entries.find {
                    // Compares the stored string with enum names exactly, case included; a missing
                    // key (null) or a name that matches no entry yields NONE.
                    it.name == prefs[PreferencesRepository.OSF_EXTRA_SENSOR]
                } ?: TsdOsfSettings.ExtraSensorType.NONE,

                motorMaxPowerWatts = prefs[PreferencesRepository.OSF_MOTOR_MAX_POWER] ?: 0,
                motorAccelerationAdjust = (prefs[PreferencesRepository.OSF_MOTOR_ACCEL] ?: 35).toByte(),
                motorDecelerationAdjust = (prefs[PreferencesRepository.OSF_MOTOR_DECEL] ?: 35).toByte(),
                startupMotorMode = TongshengOSFMotorUART.TSDMotorModes.entries.find {
                    // Same exact-name lookup as the sensor type, with POWER when nothing matches.
                    it.name == prefs[PreferencesRepository.OSF_STARTUP_MODE]
                } ?: TongshengOSFMotorUART.TSDMotorModes.POWER,

                batteryVoltage = repository.getEntry(
                    BatteryVoltage.entries,
                    prefs[PreferencesRepository.OSF_BATTERY_VOLTAGE]
                ) ?: BatteryVoltage.BATTERY_VOLTAGE_48,
                batteryCurrentMax = (prefs[PreferencesRepository.OSF_BATTERY_CURRENT_MAX] ?: 23).toByte(),
                batteryCapacityWh = prefs[PreferencesRepository.OSF_BATTERY_CAPACITY_WH] ?: 400,

                advancedSettingsEnabled = prefs[PreferencesRepository.OSF_ADVANCED] ?: false
            )
        )
    }
}

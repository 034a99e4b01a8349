/*
 * Converts each preferences snapshot into one UserPreferences value for the downstream collector.
 * It first builds a MotorProfile for every MotorProfileType from keys that embed the type name. It
 * then reads the remaining settings from PreferencesRepository constants, resolving enums through
 * the repository's getEntry and filling absent keys with fixed defaults. Several fields fall back
 * to a second key when the first is absent, and every emission is rebuilt from its own snapshot.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey

import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType

import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives raw Preferences and forwards one UserPreferences per snapshot; the repository only maps
 * stored values to enum entries.
 */
class UserPreferencesCollector(
    private val collector: FlowCollector<UserPreferences>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value

        // Keys are built from the type name, so a type named STANDARD reads max_speed_STANDARD,
        // max_power_STANDARD and so on. Every entry gets a profile even when none of its keys
        // exist, so the map holds exactly one profile per MotorProfileType.
        val profiles = MotorProfileType.entries.associateWith { type ->
            val speedKey = intPreferencesKey("max_speed_${type.name}")
            val powerKey = intPreferencesKey("max_power_${type.name}")
            val enabledKey = booleanPreferencesKey("profile_enabled_${type.name}")
            val powerEnabledKey = booleanPreferencesKey("max_power_enabled_${type.name}")
            val speedEnabledKey = booleanPreferencesKey("max_speed_enabled_${type.name}")

            // With no stored keys, a profile comes out enabled, with both limits disabled,
            // maxSpeed 100 and maxPower 50.
            MotorProfile(
                motorProfileType = type,
                profileEnabled = prefs[enabledKey] ?: true,
                maxSpeedEnabled = prefs[speedEnabledKey] ?: false,
                maxPowerEnabled = prefs[powerEnabledKey] ?: false,
                maxSpeed = prefs[speedKey] ?: 100,
                maxPower = prefs[powerKey] ?: 50
            )
        }

        // Fallback chains: ecoMaxSpeed tries ECO_MAX_SPEED, then RESTRICTED_MAX_SPEED, then 25,
        // and ecoMaxPower likewise ends at 50. batteryVoltage prefers the integer BATTERY_VOLTAGE
        // key, then the VOLTAGE entry's intVoltage, then 48. The wheel size read is wrapped in
        // runCatching, so if reading that key throws, 27.5 is used and the emission still goes
        // through. BLE and heart-rate addresses and names stay null when unset.
        collector.emit(
            UserPreferences(
                motorType = repository.getEntry(MotorType.entries, prefs[PreferencesRepository.MOTOR_TYPE])
                    ?: MotorType.TSD_FACTORY_Z8,
                connectionType = repository.getEntry(ConnectionType.entries, prefs[PreferencesRepository.CONNECTION_TYPE])
                    ?: ConnectionType.USB,
                bleDeviceAddress = prefs[PreferencesRepository.BLE_DEVICE_ADDRESS],
                bleDeviceName = prefs[PreferencesRepository.BLE_DEVICE_NAME],
                hrDeviceAddress = prefs[PreferencesRepository.HR_DEVICE_ADDRESS],
                hrDeviceName = prefs[PreferencesRepository.HR_DEVICE_NAME],
                profiles = profiles,
                startupProfile = repository.getEntry(
                    MotorProfileType.entries,
                    prefs[PreferencesRepository.STARTUP_PROFILE]
                ) ?: MotorProfileType.STANDARD,
                startupRestricted = prefs[PreferencesRepository.STARTUP_RESTRICTED] ?: false,
                ecoMaxSpeed = prefs[PreferencesRepository.ECO_MAX_SPEED]
                    ?: prefs[PreferencesRepository.RESTRICTED_MAX_SPEED]
                    ?: 25,
                ecoMaxPower = prefs[PreferencesRepository.ECO_MAX_POWER]
                    ?: prefs[PreferencesRepository.RESTRICTED_MAX_POWER]
                    ?: 50,
                startupAssistLevel = prefs[PreferencesRepository.ASSIST_LEVEL_STARTUP] ?: 1,
                displayUnit = repository.getEntry(DisplayUnit.entries, prefs[PreferencesRepository.DISPLAY_UNIT])
                    ?: DisplayUnit.METRIC,
                wheelSize = runCatching { prefs[PreferencesRepository.WHEEL_SIZE] }
                    .getOrNull() ?: 27.5,
                batteryVoltage = prefs[PreferencesRepository.BATTERY_VOLTAGE]
                    ?: repository.getEntry(BatteryVoltage.entries, prefs[PreferencesRepository.VOLTAGE])
                        ?.intVoltage
                    ?: 48,
                savedDistance = prefs[PreferencesRepository.SAVED_DISTANCE] ?: 0.0,
                activeLayoutId = prefs[PreferencesRepository.ACTIVE_LAYOUT_ID] ?: "default_portrait",
                themeMode = repository.getEntry(ThemeMode.entries, prefs[PreferencesRepository.THEME_MODE])
                    ?: ThemeMode.AUTO,
                startupOrientation = repository.getEntry(
                    StartupOrientation.entries,
                    prefs[PreferencesRepository.STARTUP_ORIENTATION]
                ) ?: StartupOrientation.DEVICE,
                protocolDebugCaptureEnabled = prefs[PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_ENABLED]
                    ?: false,
                protocolDebugCaptureSeconds = when (
                    val storedDurationSeconds =
                        prefs[PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_SECONDS]
                ) {
                    // An absent capture duration means the 30-second default.
                    null -> 30
                    // The stored unlimited value maps to null, so a null duration means no limit;
                    // any other stored number, such as 120, passes through unchanged.
                    PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED -> null
                    else -> storedDurationSeconds
                }
            )
        )
    }
}

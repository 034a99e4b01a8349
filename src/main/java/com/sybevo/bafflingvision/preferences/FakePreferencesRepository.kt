/*
 * Keeps user preferences, two settings objects and per-family motor configs in memory, each in its
 * own MutableStateFlow, and exposes them to the repository interface through read-only flows.
 * Every setter reads the current value, builds a replacement and assigns it, so collectors receive
 * the new snapshot. For user preferences, the replacement is usually a copy with one field
 * changed. Motor configs are keyed by the motor type's config family, not by the type itself, and
 * an empty slot is reported as that type's default config. No call order is required, since each
 * flow starts from a constructor argument or null.
 */
package com.sybevo.bafflingvision.preferences

import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.defaultMotorConfig
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorConfigFamily
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * In-memory implementation of [PreferencesRepositoryInterface].
 * Stores values as StateFlows so that flows emit updated values after each write.
 */
class FakePreferencesRepository(
    initialPreferences: UserPreferences = UserPreferences(
        motorType = MotorType.TSD_FACTORY_Z8,
        profiles = MotorProfileType.entries.associateWith { MotorProfile(it) }.toMutableMap(),
        startupProfile = MotorProfileType.STANDARD,
        startupRestricted = false,
        startupAssistLevel = 0,
        displayUnit = DisplayUnit.METRIC,
        wheelSize = 27.5,
        batteryVoltage = 48,
    ),
    initialOsfSettings: TsdOsfSettings = TsdOsfSettings(),
    initialBafangSettings: BafangSettings = BafangSettings(),
) : PreferencesRepositoryInterface {

    // StateFlow compares each new value with the current one, so assigning a value equal to the
    // current one emits nothing to collectors.
    private val _userPreferences = MutableStateFlow(initialPreferences)
    override val userPreferences: Flow<UserPreferences> = _userPreferences.asStateFlow()

    private val _osfSettings = MutableStateFlow(initialOsfSettings)
    override val osfSettings: Flow<TsdOsfSettings> = _osfSettings.asStateFlow()

    private val _bafangSettings = MutableStateFlow(initialBafangSettings)
    override val bafangSettings: Flow<BafangSettings> = _bafangSettings.asStateFlow()

    // Both setters replace the whole settings object rather than merging fields, so callers must
    // pass a complete value.
    override suspend fun setOsfSettings(settings: TsdOsfSettings) { _osfSettings.value = settings }
    override suspend fun setBafangSettings(settings: BafangSettings) { _bafangSettings.value = settings }

    // Each family has its own nullable StateFlow: `null` means nothing stored yet and
    // maps to the motor type's default config.
    private val _motorConfigBafang = MutableStateFlow<MotorConfig?>(null)
    private val _motorConfigTsd = MutableStateFlow<MotorConfig?>(null)

    // Motor types that share a config family share one slot. A config saved for one of them is
    // therefore what every other type in that family reads.
    private fun motorConfigFlow(family: MotorConfigFamily): MutableStateFlow<MotorConfig?> =
        when (family) {
            MotorConfigFamily.BAFANG -> _motorConfigBafang
            MotorConfigFamily.TSD -> _motorConfigTsd
        }

    // Before anything is stored for the family, this emits defaultMotorConfig(motorType). After
    // setMotorConfig(a TSD type, c), it emits c for any motor type whose family is TSD.
    override fun motorConfig(motorType: MotorType): Flow<MotorConfig> =
        motorConfigFlow(motorType.configFamily).map { it ?: defaultMotorConfig(motorType) }

    // The motorType argument only chooses the family slot, and the stored config is not checked
    // against that type.
    override suspend fun setMotorConfig(motorType: MotorType, config: MotorConfig) {
        motorConfigFlow(motorType.configFamily).value = config
    }

    // The profiles map is copied before the put, so the map inside the previously emitted
    // UserPreferences is left unchanged. The new snapshot also differs from the old one, which
    // lets the StateFlow emit it.
    override suspend fun updateProfile(profileType: MotorProfileType, profile: MotorProfile) {
        _userPreferences.value = _userPreferences.value.copy(
            profiles = _userPreferences.value.profiles.toMutableMap().apply {
                put(profileType, profile)
            }
        )
    }

    override suspend fun setMotorType(motorType: MotorType) {
        // This and the setters below follow the same read, copy and assign pattern: one field
        // changes and every other field keeps its current value.
        _userPreferences.value = _userPreferences.value.copy(motorType = motorType)
    }

    override suspend fun setConnectionType(connectionType: ConnectionType) {
        _userPreferences.value = _userPreferences.value.copy(connectionType = connectionType)
    }

    // Address and name are written in one assignment, so collectors never see a snapshot where
    // only one of the two has changed.
    override suspend fun setBleDevice(address: String, name: String) {
        _userPreferences.value = _userPreferences.value.copy(
            bleDeviceAddress = address,
            bleDeviceName = name,
        )
    }

    // Either argument may be null, and passing null for both clears the heart-rate device from the
    // preferences.
    override suspend fun setHrDevice(address: String?, name: String?) {
        _userPreferences.value = _userPreferences.value.copy(
            hrDeviceAddress = address,
            hrDeviceName = name,
        )
    }

    override suspend fun setDisplayUnit(displayUnit: DisplayUnit) {
        _userPreferences.value = _userPreferences.value.copy(displayUnit = displayUnit)
    }

    override suspend fun setBatteryVoltage(volts: Int) {
        _userPreferences.value = _userPreferences.value.copy(batteryVoltage = volts)
    }

    override suspend fun setWheelSize(wheelSize: Double) {
        _userPreferences.value = _userPreferences.value.copy(wheelSize = wheelSize)
    }

    override suspend fun setStartupAssistLevel(level: Int) {
        _userPreferences.value = _userPreferences.value.copy(startupAssistLevel = level)
    }

    override suspend fun setStartupRestricted(restricted: Boolean) {
        _userPreferences.value = _userPreferences.value.copy(startupRestricted = restricted)
    }

    override suspend fun setStartupProfile(profile: MotorProfileType) {
        _userPreferences.value = _userPreferences.value.copy(startupProfile = profile)
    }

    override suspend fun setEcoMaxSpeed(speed: Int) {
        _userPreferences.value = _userPreferences.value.copy(ecoMaxSpeed = speed)
    }

    override suspend fun setEcoMaxPower(power: Int) {
        _userPreferences.value = _userPreferences.value.copy(ecoMaxPower = power)
    }

    override suspend fun setSavedDistance(distance: Double) {
        _userPreferences.value = _userPreferences.value.copy(savedDistance = distance)
    }

    override suspend fun setActiveLayoutId(id: String) {
        _userPreferences.value = _userPreferences.value.copy(activeLayoutId = id)
    }

    override suspend fun setThemeMode(themeMode: ThemeMode) {
        _userPreferences.value = _userPreferences.value.copy(themeMode = themeMode)
    }

    override suspend fun setStartupOrientation(orientation: StartupOrientation) {
        _userPreferences.value = _userPreferences.value.copy(startupOrientation = orientation)
    }

    override suspend fun setProtocolDebugCaptureEnabled(enabled: Boolean) {
        _userPreferences.value = _userPreferences.value.copy(protocolDebugCaptureEnabled = enabled)
    }

    // Null is stored as given, so collectors receive a null seconds value.
    override suspend fun setProtocolDebugCaptureSeconds(seconds: Int?) {
        _userPreferences.value = _userPreferences.value.copy(protocolDebugCaptureSeconds = seconds)
    }
}

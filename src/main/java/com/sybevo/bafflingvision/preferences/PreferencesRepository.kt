package com.sybevo.bafflingvision.preferences

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sybevo.bafflingvision.bafang.BafangFirmware
import com.sybevo.bafflingvision.bafang.BafangRangeField
import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorConfigFamily
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfBatteryAddedVoltage
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfExtraSensor
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfStartupMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlin.enums.EnumEntries

/**
 * DataStore-backed store for user settings. Each setter is one atomic edit, and each Flow rebuilds
 * its value from the full Preferences snapshot.
 */
class PreferencesRepository(private val dataStore: DataStore<Preferences>) : PreferencesRepositoryInterface {

    companion object {
        const val TAG = "UserPreferencesManager"

        /**
         * Any value of 0 or below is read back as unlimited, not just this one.
         */
        const val PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED = -1

        val MOTOR_TYPE = stringPreferencesKey("motor_type")
        val CONNECTION_TYPE = stringPreferencesKey("connection_type")

        // Shared device identity (the specific BLE peripheral the user paired)
        val BLE_DEVICE_ADDRESS = stringPreferencesKey("ble_device_address")
        val BLE_DEVICE_NAME = stringPreferencesKey("ble_device_name")

        // Heart-rate strap (generic BLE Heart Rate Profile)
        val HR_DEVICE_ADDRESS = stringPreferencesKey("hr_device_address")
        val HR_DEVICE_NAME = stringPreferencesKey("hr_device_name")

        // Generic ride settings (not family-specific)
        val DISPLAY_UNIT = stringPreferencesKey("display_unit")
        val WHEEL_SIZE = doublePreferencesKey("wheel_size")
        val ASSIST_LEVEL_STARTUP = intPreferencesKey("startup_assist_level")
        val STARTUP_PROFILE = stringPreferencesKey("startup_profile")
        val STARTUP_RESTRICTED = booleanPreferencesKey("startup_restricted")
        val ECO_MAX_SPEED = intPreferencesKey("eco_max_speed")
        val ECO_MAX_POWER = intPreferencesKey("eco_max_power")
        val RESTRICTED_MAX_SPEED = intPreferencesKey("restricted_max_speed")
        val RESTRICTED_MAX_POWER = intPreferencesKey("restricted_max_power")
        val VOLTAGE = stringPreferencesKey("voltage")
        val BATTERY_VOLTAGE = intPreferencesKey("battery_voltage_volts")
        val SAVED_DISTANCE = doublePreferencesKey("saved_distance")
        val ACTIVE_LAYOUT_ID = stringPreferencesKey("active_layout_id")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val STARTUP_ORIENTATION = stringPreferencesKey("startup_orientation")

        // OSF / TSD module settings
        val OSF_TEMP_MIN = intPreferencesKey("osf_temp_min")
        val OSF_TEMP_MAX = intPreferencesKey("osf_temp_max")
        val OSF_STARTUP_BOOST = booleanPreferencesKey("osf_startup_boost")
        val OSF_BOOST_TORQUE = intPreferencesKey("osf_boost_torque")
        val OSF_BOOST_CADENCE = intPreferencesKey("osf_boost_cadence")
        val OSF_SMOOTH_START = booleanPreferencesKey("osf_smooth_start")
        val OSF_SMOOTH_START_PCT = intPreferencesKey("osf_smooth_start_pct")
        val OSF_TORQUE_CAL = booleanPreferencesKey("osf_torque_cal")
        val OSF_TORQUE_UNWEIGHTED = intPreferencesKey("osf_torque_unweighted")
        val OSF_TORQUE_WEIGHTED = intPreferencesKey("osf_torque_weighted")
        val OSF_EXTRA_SENSOR = stringPreferencesKey("osf_extra_sensor")
        val OSF_MOTOR_MAX_POWER = intPreferencesKey("osf_motor_max_power")
        val OSF_MOTOR_ACCEL = intPreferencesKey("osf_motor_accel")
        val OSF_MOTOR_DECEL = intPreferencesKey("osf_motor_decel")
        val OSF_STARTUP_MODE = stringPreferencesKey("osf_startup_mode")
        val OSF_BATTERY_VOLTAGE = stringPreferencesKey("osf_battery_voltage")
        val OSF_BATTERY_CURRENT_MAX = intPreferencesKey("osf_battery_current_max")
        val OSF_BATTERY_CAPACITY_WH = intPreferencesKey("osf_battery_capacity_wh")
        val OSF_ADVANCED = booleanPreferencesKey("osf_advanced")

        // Bafang-specific flat keys
        val BAFANG_ASSIST_LEVELS = stringPreferencesKey("bafang_assist_levels")
        val BAFANG_FIRMWARE = stringPreferencesKey("bafang_firmware")
        val BAFANG_RANGE_FIELD = stringPreferencesKey("bafang_range_field")

        // Per-family MotorConfig blobs (one JSON key per MotorConfigFamily)
        val MOTOR_CONFIG_BAFANG = stringPreferencesKey("motor_config_bafang")
        val MOTOR_CONFIG_TSD = stringPreferencesKey("motor_config_tsd")

        // Dev-mode protocol debug capture (opt-in; default off).
        val PROTOCOL_DEBUG_CAPTURE_ENABLED =
            booleanPreferencesKey("protocol_debug_capture_enabled")

        // Dev-mode protocol debug capture duration in seconds. Absent means
        // "Unlimited (user stops manually)"; `PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED`
        // is the explicit sentinel for that choice; any > 0 value is a fixed
        // duration in seconds.
        val PROTOCOL_DEBUG_CAPTURE_SECONDS =
            intPreferencesKey("protocol_debug_capture_seconds")
    }

    /**
     * ignoreUnknownKeys lets a stored blob that has fields MotorConfig no longer declares still
     * decode, instead of dropping to defaults.
     */
    private val motorConfigJson = Json { ignoreUnknownKeys = true }

    /**
     * Motor types that share a MotorConfigFamily share one blob, so saving for one of them
     * replaces it for all. The exhaustive when stops a new family from compiling until it has its
     * own key.
     */
    private fun motorConfigKey(family: MotorConfigFamily): Preferences.Key<String> = when (family) {
        MotorConfigFamily.BAFANG -> MOTOR_CONFIG_BAFANG
        MotorConfigFamily.TSD -> MOTOR_CONFIG_TSD
    }

    /** Returns the entry whose [Enum.name] equals [name], or null if [name] is null or no entry matches. */
    fun <E : Enum<E>> EnumEntries<E>.getEntry(name: String?): E? {
        if (name == null) return null
        return firstOrNull { it.name == name }
    }


    /**
     * Null removes the key, so activeLayoutId reads back as null.
     */
    override suspend fun setActiveLayoutId(id: String?) {
        dataStore.edit { prefs ->
            if (id == null) prefs.remove(ACTIVE_LAYOUT_ID) else prefs[ACTIVE_LAYOUT_ID] = id
        }
    }

    override suspend fun setThemeMode(themeMode: ThemeMode) {
        dataStore.edit { prefs ->
            prefs[THEME_MODE] = themeMode.name
        }
    }

    override suspend fun setStartupOrientation(orientation: StartupOrientation) {
        dataStore.edit { prefs ->
            prefs[STARTUP_ORIENTATION] = orientation.name
        }
    }

    /**
     * Disabling removes the key instead of writing false. The read side maps an absent key to
     * false, so both states read the same.
     */
    override suspend fun setProtocolDebugCaptureEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            if (enabled) prefs[PROTOCOL_DEBUG_CAPTURE_ENABLED] = true
            else prefs.remove(PROTOCOL_DEBUG_CAPTURE_ENABLED)
        }
    }

    /**
     * Null removes the key. A stored PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED, or any value of 0
     * or below, also reads back as null through userPreferences. For example, -1 and an absent key
     * both mean unlimited, while 30 means 30 seconds.
     */
    override suspend fun setProtocolDebugCaptureSeconds(seconds: Int?) {
        dataStore.edit { prefs ->
            if (seconds == null) prefs.remove(PROTOCOL_DEBUG_CAPTURE_SECONDS)
            else prefs[PROTOCOL_DEBUG_CAPTURE_SECONDS] = seconds
        }
    }

    /**
     * Has no distinctUntilChanged, so it re-emits on every DataStore write, including writes to
     * unrelated keys. Each missing key falls back to its own default, and an unknown enum name
     * falls back to that enum's default.
     */
    override val osfSettings: Flow<TsdOsfSettings> = dataStore.data.map { p -> TsdOsfSettings(
        tempMin = p[OSF_TEMP_MIN] ?: -10,
        tempMax = p[OSF_TEMP_MAX] ?: 45,
        startupBoost = p[OSF_STARTUP_BOOST] ?: false,
        boostTorque = p[OSF_BOOST_TORQUE] ?: 30,
        boostCadenceRpm = p[OSF_BOOST_CADENCE] ?: 30,
        smoothStart = p[OSF_SMOOTH_START] ?: true,
        smoothStartPct = p[OSF_SMOOTH_START_PCT] ?: 50,
        torqueCalibrated = p[OSF_TORQUE_CAL] ?: false,
        torqueUnweighted = p[OSF_TORQUE_UNWEIGHTED] ?: 0,
        torqueWeighted = p[OSF_TORQUE_WEIGHTED] ?: 0,
        extraSensor = TsdOsfExtraSensor.entries.getEntry(p[OSF_EXTRA_SENSOR]) ?: TsdOsfExtraSensor.None,
        motorMaxPowerW  = p[OSF_MOTOR_MAX_POWER]  ?: 250,
        motorAccelSteps = p[OSF_MOTOR_ACCEL]      ?: 50,
        motorDecelSteps = p[OSF_MOTOR_DECEL]      ?: 100,
        startupMode = TsdOsfStartupMode.entries.getEntry(p[OSF_STARTUP_MODE]) ?: TsdOsfStartupMode.Accel,
        batteryAddedVoltage = TsdOsfBatteryAddedVoltage.entries.getEntry(p[OSF_BATTERY_VOLTAGE]) ?: TsdOsfBatteryAddedVoltage.V3v3,
        batteryCurrentMaxA  = p[OSF_BATTERY_CURRENT_MAX] ?: 15,
        batteryCapacityWh   = p[OSF_BATTERY_CAPACITY_WH] ?: 500,
        advancedMode        = p[OSF_ADVANCED] ?: false
    ) }

    /**
     * All fields are written in one edit, so collectors see the new settings together rather than
     * a mix of old and new values.
     */
    override suspend fun setOsfSettings(settings: TsdOsfSettings) {
        dataStore.edit { p ->
            p[OSF_TEMP_MIN] = settings.tempMin
            p[OSF_TEMP_MAX] = settings.tempMax
            p[OSF_STARTUP_BOOST] = settings.startupBoost
            p[OSF_BOOST_TORQUE] = settings.boostTorque
            p[OSF_BOOST_CADENCE] = settings.boostCadenceRpm
            p[OSF_SMOOTH_START] = settings.smoothStart
            p[OSF_SMOOTH_START_PCT] = settings.smoothStartPct
            p[OSF_TORQUE_CAL] = settings.torqueCalibrated
            p[OSF_TORQUE_UNWEIGHTED] = settings.torqueUnweighted
            p[OSF_TORQUE_WEIGHTED] = settings.torqueWeighted
            p[OSF_EXTRA_SENSOR] = settings.extraSensor.name
            p[OSF_MOTOR_MAX_POWER]  = settings.motorMaxPowerW
            p[OSF_MOTOR_ACCEL]      = settings.motorAccelSteps
            p[OSF_MOTOR_DECEL]      = settings.motorDecelSteps
            p[OSF_STARTUP_MODE]     = settings.startupMode.name
            p[OSF_BATTERY_VOLTAGE]   = settings.batteryAddedVoltage.name
            p[OSF_BATTERY_CURRENT_MAX] = settings.batteryCurrentMaxA
            p[OSF_BATTERY_CAPACITY_WH] = settings.batteryCapacityWh
            p[OSF_ADVANCED]         = settings.advancedMode
        }
    }

    /**
     * Firmware is stored by its label, while the range field is stored by enum name. Values are
     * passed through as plain strings with no check against either enum.
     */
    override val bafangSettings: Flow<BafangSettings> = dataStore.data.map { p -> BafangSettings(
        assistLevels = p[BAFANG_ASSIST_LEVELS] ?: "3 levels",
        firmware = p[BAFANG_FIRMWARE] ?: BafangFirmware.V7200.label,
        rangeDataField = p[BAFANG_RANGE_FIELD] ?: BafangRangeField.RemainingRange.name
    ) }

    /**
     * Writes the strings as given, so whatever format the caller uses is what bafangSettings reads
     * back.
     */
    override suspend fun setBafangSettings(settings: BafangSettings) {
        dataStore.edit { p ->
            p[BAFANG_ASSIST_LEVELS] = settings.assistLevels
            p[BAFANG_FIRMWARE] = settings.firmware
            p[BAFANG_RANGE_FIELD] = settings.rangeDataField
        }
    }

    /**
     * Keys are built from a per-variant prefix plus profileType.name. Mountain and Pedelec values
     * for the same profile type live side by side, and renaming a MotorProfileType entry orphans
     * its stored values.
     */
    override suspend fun updateProfile(
        profileType: MotorProfileType,
        profile: MotorProfile,
    ) {
        dataStore.edit { preferences ->
            when (val p = profile) {
                is MotorProfile.Mountain -> {
                    preferences[intPreferencesKey("mountain_max_speed_${profileType.name}")] = p.maxSpeed
                    preferences[intPreferencesKey("mountain_acceleration_${profileType.name}")] = p.acceleration
                }
                is MotorProfile.Pedelec -> {
                    preferences[intPreferencesKey("pedelec_wheel_diameter_mm_${profileType.name}")] = p.wheelDiameterMm
                    preferences[intPreferencesKey("pedelec_pulses_per_revolution_${profileType.name}")] = p.pulsesPerRevolution
                    // Optional values: an unset value removes the stored one
                    val rpmStartupKey = intPreferencesKey("pedelec_wheel_rpm_startup_${profileType.name}")
                    // Removing the key on null keeps a stale value from an earlier save from
                    // reading back as set.
                    p.wheelRpmStartup?.let { preferences[rpmStartupKey] = it } ?: preferences.remove(rpmStartupKey)
                    val rpmEconomyKey = intPreferencesKey("pedelec_wheel_rpm_economy_${profileType.name}")
                    p.wheelRpmEconomy?.let { preferences[rpmEconomyKey] = it } ?: preferences.remove(rpmEconomyKey)
                    val rpmPowerKey = intPreferencesKey("pedelec_wheel_rpm_power_${profileType.name}")
                    p.wheelRpmPower?.let { preferences[rpmPowerKey] = it } ?: preferences.remove(rpmPowerKey)
                    val maxSpeedKey = intPreferencesKey("pedelec_max_speed_kmh_${profileType.name}")
                    p.maxSpeedKmh?.let { preferences[maxSpeedKey] = it } ?: preferences.remove(maxSpeedKey)
                    val maxPowerKey = intPreferencesKey("pedelec_max_power_w_${profileType.name}")
                    p.maxPowerW?.let { preferences[maxPowerKey] = it } ?: preferences.remove(maxPowerKey)
                    preferences[intPreferencesKey("pedelec_torque_min_nm_${profileType.name}")] = p.torqueMinNm
                    // Stored as one comma-joined string, e.g. factors 1, 2, 3 become "1,2,3". An
                    // empty list is stored as "".
                    preferences[stringPreferencesKey("pedelec_torque_factors_${profileType.name}")] = p.torqueFactors.joinToString(",")
                }
            }
        }
    }

    override suspend fun setMotorType(motorType: MotorType) {
        dataStore.edit { preferences ->
            preferences[MOTOR_TYPE] = motorType.name
        }
    }

    override suspend fun setConnectionType(connectionType: ConnectionType) {
        dataStore.edit { preferences ->
            preferences[CONNECTION_TYPE] = connectionType.name
        }
    }

    /**
     * Address and name are cleared or set independently in a single edit. Passing null for just
     * one of them leaves the device half-stored.
     */
    override suspend fun setBleDevice(address: String?, name: String?) {
        dataStore.edit { preferences ->
            if (address == null) {
                preferences.remove(BLE_DEVICE_ADDRESS)
            } else {
                preferences[BLE_DEVICE_ADDRESS] = address
            }
            if (name == null) {
                preferences.remove(BLE_DEVICE_NAME)
            } else {
                preferences[BLE_DEVICE_NAME] = name
            }
        }
    }

    /**
     * Same rules as setBleDevice, but kept under separate keys, so the heart-rate strap never
     * overwrites the paired motor device.
     */
    override suspend fun setHrDevice(address: String?, name: String?) {
        dataStore.edit { preferences ->
            if (address == null) {
                preferences.remove(HR_DEVICE_ADDRESS)
            } else {
                preferences[HR_DEVICE_ADDRESS] = address
            }
            if (name == null) {
                preferences.remove(HR_DEVICE_NAME)
            } else {
                preferences[HR_DEVICE_NAME] = name
            }
        }
    }

    override suspend fun setDisplayUnit(displayUnit: DisplayUnit) {
        dataStore.edit { preferences ->
            preferences[DISPLAY_UNIT] = displayUnit.name
        }
    }

    override suspend fun setBatteryVoltage(volts: Int) {
        dataStore.edit { preferences ->
            preferences[BATTERY_VOLTAGE] = volts
        }
    }

    override suspend fun setWheelSize(wheelSize: Double) {
        dataStore.edit { preferences ->
            preferences[WHEEL_SIZE] = wheelSize
        }
    }

    override suspend fun setStartupAssistLevel(level: Int) {
        dataStore.edit { preferences ->
            preferences[ASSIST_LEVEL_STARTUP] = level
        }
    }

    override suspend fun setStartupRestricted(restricted: Boolean) {
        dataStore.edit { preferences ->
            preferences[STARTUP_RESTRICTED] = restricted
        }
    }

    override suspend fun setStartupProfile(profile: MotorProfileType) {
        dataStore.edit { preferences ->
            preferences[STARTUP_PROFILE] = profile.name
        }
    }

    override suspend fun setEcoMaxSpeed(speed: Int) {
        dataStore.edit { preferences ->
            preferences[ECO_MAX_SPEED] = speed
        }
    }

    override suspend fun setEcoMaxPower(power: Int) {
        dataStore.edit { preferences ->
            preferences[ECO_MAX_POWER] = power
        }
    }

    override suspend fun setSavedDistance(distance: Double) {
        dataStore.edit { preferences ->
            preferences[SAVED_DISTANCE] = distance
        }
    }

    /**
     * Unknown or missing enum names fall back to the defaults below. distinctUntilChanged drops a
     * rebuilt value equal to the previous one, such as after edits to OSF, Bafang or motor-config
     * keys.
     */
    override val userPreferences: Flow<UserPreferences> = dataStore.data
        .map { preferences ->
            val motorType = MotorType.entries.getEntry(preferences[MOTOR_TYPE])

            val connectionType = ConnectionType.entries.getEntry(preferences[CONNECTION_TYPE])

            UserPreferences(
                motorType = motorType,
                connectionType = connectionType,
                bleDeviceAddress = preferences[BLE_DEVICE_ADDRESS],
                bleDeviceName = preferences[BLE_DEVICE_NAME],
                hrDeviceAddress = preferences[HR_DEVICE_ADDRESS],
                hrDeviceName = preferences[HR_DEVICE_NAME],
                displayUnit = preferences[DISPLAY_UNIT]?.let {
                    // A stored name that no longer matches a DisplayUnit entry reads as SI, just
                    // as a missing key does.
                    DisplayUnit.entries.getEntry(it)
                } ?: DisplayUnit.SI,
                wheelSize = preferences[WHEEL_SIZE] ?: 26.0,
                startupAssistLevel = preferences[ASSIST_LEVEL_STARTUP] ?: 2,
                startupRestricted = preferences[STARTUP_RESTRICTED] ?: true,
                startupProfile = preferences[STARTUP_PROFILE]?.let {
                    // An unmatched name reads as Eco, so the startup profile never comes back
                    // null.
                    MotorProfileType.entries.getEntry(it)
                } ?: MotorProfileType.Eco,
                ecoMaxSpeed = preferences[ECO_MAX_SPEED] ?: 20,
                ecoMaxPower = preferences[ECO_MAX_POWER] ?: 2,
                restrictedMaxSpeed = preferences[RESTRICTED_MAX_SPEED] ?: 20,
                restrictedMaxPower = preferences[RESTRICTED_MAX_POWER] ?: 5,
                voltage = preferences[VOLTAGE]?.let { BatteryVoltage.entries.getEntry(it) } ?: BatteryVoltage.V48,
                batteryVoltage = preferences[BATTERY_VOLTAGE] ?: 36,
                savedDistance = preferences[SAVED_DISTANCE] ?: 0.0,
                activeLayoutId = preferences[ACTIVE_LAYOUT_ID],
                themeMode = preferences[THEME_MODE]?.let { ThemeMode.entries.getEntry(it) } ?: ThemeMode.SYSTEM,
                startupOrientation = preferences[STARTUP_ORIENTATION]?.let { StartupOrientation.entries.getEntry(it) } ?: StartupOrientation.SYSTEM,
                // Dev-mode protocol debug capture (opt-in; default off).
                // Absent key reads back as false, as on a fresh install.
                protocolDebugCaptureEnabled = preferences[PROTOCOL_DEBUG_CAPTURE_ENABLED] ?: false,
                // Protocol debug capture duration in seconds. Absent key (and any
                // stored non-positive value, i.e. the UNLIMITED sentinel) reads back
                // as null -> "Unlimited (user stops manually)".
                protocolDebugCaptureSeconds =
                    preferences[PROTOCOL_DEBUG_CAPTURE_SECONDS]?.takeIf { it > 0 }
            )
        }
        .distinctUntilChanged()

    /**
     * Emits the stored config for the motor's family, decoded from JSON. A missing key yields
     * MotorConfig.defaultFor(motorType). The raw string is deduplicated before decoding, so edits
     * to other keys neither re-decode nor re-emit.
     */
    override fun motorConfig(motorType: MotorType): Flow<MotorConfig> {
        val key = motorConfigKey(motorType.configFamily)
        return dataStore.data
            .map { it[key] }
            .distinctUntilChanged()
            .map { json ->
                if (json == null) {
                    // Only this map lambda returns here; the flow keeps running and emits the
                    // default.
                    return@map MotorConfig.defaultFor(motorType)
                }

                try {
                    motorConfigJson.decodeFromString<MotorConfig>(json)
                } catch (e: Exception) {
                    // A blob that fails to decode stays in the store, so every later read falls
                    // back to defaults again until setMotorConfig overwrites or removes it.
                    Log.e(TAG, "Failed to deserialize motor config, falling back to defaults", e)
                    MotorConfig.defaultFor(motorType)
                }
            }
    }

    /**
     * A null config removes the family's key, so motorConfig then emits defaultFor(motorType).
     * Otherwise the whole blob is replaced, not merged.
     */
    override suspend fun setMotorConfig(motorType: MotorType, config: MotorConfig?) {
        val key = motorConfigKey(motorType.configFamily)
        dataStore.edit { preferences ->
            if (config == null) {
                preferences.remove(key)
            } else {
                preferences[key] = motorConfigJson.encodeToString<MotorConfig>(config)
            }
        }
    }
}

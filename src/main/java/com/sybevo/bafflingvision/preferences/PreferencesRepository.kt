package com.sybevo.bafflingvision.preferences

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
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
         * Stored for a null (unlimited) capture duration, because a preferences entry cannot hold
         * null.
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

        // Dev-mode protocol debug capture duration in seconds. Absent means the
        // default 30 s; `PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED` stands for
        // "Unlimited (user stops manually)"; any other value is a fixed
        // duration in seconds.
        val PROTOCOL_DEBUG_CAPTURE_SECONDS =
            intPreferencesKey("protocol_debug_capture_seconds")
    }

    /**
     * ignoreUnknownKeys lets a stored blob that has fields MotorConfig no longer declares still
     * decode, instead of dropping to defaults.
     */
    internal val motorConfigJson = Json { ignoreUnknownKeys = true }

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
    fun <E : Enum<E>> getEntry(entries: EnumEntries<E>, name: String?): E? {
        if (name == null) return null
        return entries.firstOrNull { it.name == name }
    }


    override suspend fun setActiveLayoutId(id: String) {
        dataStore.edit { prefs -> prefs.activeLayoutIdEdit(id) }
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
     * Null is stored as PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED, which reads back as null through
     * userPreferences, while an absent key reads back as 30. For example, 30 means 30 seconds.
     */
    override suspend fun setProtocolDebugCaptureSeconds(seconds: Int?) {
        dataStore.edit { prefs -> setProtocolDebugCaptureSeconds(prefs, seconds) }
    }

    /**
     * Has no distinctUntilChanged, so it re-emits on every DataStore write, including writes to
     * unrelated keys. Each missing key falls back to its own default, and an unknown enum name
     * falls back to that enum's default.
     */
    override val osfSettings: Flow<TsdOsfSettings> = OsfSettingsFlow(dataStore.data, this)

    /**
     * All fields are written in one edit, so collectors see the new settings together rather than
     * a mix of old and new values.
     */
    override suspend fun setOsfSettings(settings: TsdOsfSettings) {
        dataStore.edit { p -> SetOsfSettingsEdit(settings).invoke(p) }
    }

    /**
     * Each field is stored by enum name; a missing or unknown name reads back as that field's
     * default.
     */
    override val bafangSettings: Flow<BafangSettings> = BafangSettingsFlow(dataStore.data, this)

    override suspend fun setBafangSettings(settings: BafangSettings) {
        dataStore.edit { p -> p.bafangSettingsEdit(settings) }
    }

    /**
     * Keys are built from profileType.name, so renaming a MotorProfileType entry orphans its
     * stored values. userPreferences reads them back into profiles.
     */
    override suspend fun updateProfile(
        profileType: MotorProfileType,
        profile: MotorProfile,
    ) {
        dataStore.edit { preferences -> ProfilePreferencesUpdate(profileType, profile).update(preferences) }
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
     * Address and name are set together in a single edit.
     */
    override suspend fun setBleDevice(address: String, name: String) {
        dataStore.edit { preferences -> preferences.bleDeviceEdit(address, name) }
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
     * Unknown or missing enum names fall back to the defaults in UserPreferencesCollector.
     * distinctUntilChanged drops a rebuilt value equal to the previous one, such as after edits to
     * OSF, Bafang or motor-config keys.
     */
    override val userPreferences: Flow<UserPreferences> = UserPreferencesFlow(dataStore.data, this)
        .distinctUntilChanged()

    /**
     * Emits the stored config for the motor's family, decoded from JSON. A missing key yields
     * defaultMotorConfig(motorType). The raw string is deduplicated before decoding, so edits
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
                    return@map defaultMotorConfig(motorType)
                }

                try {
                    motorConfigJson.decodeFromString<MotorConfig>(json)
                } catch (e: Exception) {
                    // A blob that fails to decode stays in the store, so every later read falls
                    // back to defaults again until setMotorConfig overwrites or removes it.
                    Log.e(TAG, "Failed to deserialize motor config, falling back to defaults", e)
                    defaultMotorConfig(motorType)
                }
            }
    }

    /**
     * The whole blob is replaced, not merged.
     */
    override suspend fun setMotorConfig(motorType: MotorType, config: MotorConfig) {
        val key = motorConfigKey(motorType.configFamily)
        dataStore.edit { preferences ->
            preferences[key] = motorConfigJson.encodeToString<MotorConfig>(config)
        }
    }
}

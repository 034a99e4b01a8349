package com.sybevo.bafflingvision.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.defaultMotorConfig
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.preferences.StartupOrientation
import com.sybevo.bafflingvision.preferences.ThemeMode
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import com.sybevo.bafflingvision.util.LoadingProperty

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Shared ViewModel for user preferences and session state (motor config, settings dialogs).
 */
class PreferencesViewModel(
    internal val preferencesRepository: PreferencesRepositoryInterface,
    private val motorConfigPersistDebounceMs: Long = MOTOR_CONFIG_PERSIST_DEBOUNCE_MS,
) : ViewModel() {
    companion object {
        const val TAG = "PreferencesViewModel"
        /**
         * Keeps the motor config upstream alive for 5 s after the last subscriber leaves, so a
         * brief unsubscription does not restart the repository flow.
         */
        private const val MOTOR_CONFIG_STOP_TIMEOUT_MS = 5_000L
        private const val MOTOR_CONFIG_PERSIST_DEBOUNCE_MS = 400L
    }

    // Single source of truth for all preferences
    val userPreferences: StateFlow<UserPreferences> = preferencesRepository.userPreferences
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = UserPreferences()
        )

    /**
     * The initial value comes from userPreferences at construction, which is the default
     * UserPreferences() until the repository emits.
     */
    val motorType: StateFlow<MotorType> = userPreferences
        .map { it.motorType }
        .distinctUntilChanged()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = userPreferences.value.motorType,
        )

    val osfSettings: StateFlow<TsdOsfSettings> = preferencesRepository.osfSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), TsdOsfSettings())

    val bafangSettings: StateFlow<BafangSettings> = preferencesRepository.bafangSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), BafangSettings())

    /** Saved config for the active motor type; switches source when the motor type changes. */
    private val persistedMotorConfig: StateFlow<MotorConfig> = userPreferences
        .map { it.motorType }
        .distinctUntilChanged()
        .flatMapLatest { type ->
            flow { emitMotorConfig(this@PreferencesViewModel, type) }
                .map { it ?: defaultMotorConfig(type) }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(MOTOR_CONFIG_STOP_TIMEOUT_MS),
            defaultMotorConfig(userPreferences.value.motorType),
        )

    /** Unsaved edits from the UI; persisted separately so disk refresh does not wipe the editor. */
    internal val pendingMotorConfig = MutableStateFlow<MotorConfig?>(null)

    /**
     * Active motor config — pending edits win over the last saved one.
     */
    val motorConfig: StateFlow<MotorConfig> = combine(
        persistedMotorConfig,
        pendingMotorConfig,
    ) { persisted, pending -> pending ?: persisted }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(MOTOR_CONFIG_STOP_TIMEOUT_MS),
            defaultMotorConfig(userPreferences.value.motorType),
        )

    /**
     * Loading until init resolves the startup profile.
     */
    private val _activeProfile = MutableStateFlow<LoadingProperty<MotorProfile>>(LoadingProperty.Loading)
    val activeProfile: StateFlow<LoadingProperty<MotorProfile>> = _activeProfile

    init {
        viewModelScope.launch {
            // Skips the motor type present when collection starts, so only a later change discards
            // unsaved edits; otherwise edits made for one motor type would be shown, and saved,
            // under the next one.
            userPreferences
                .map { it.motorType }
                .distinctUntilChanged()
                .drop(1)
                .collect { pendingMotorConfig.value = null }
        }
        // Null is filtered out so clearing pending edits never triggers a write. With the 400 ms
        // default, a burst of edits produces one save of the last value once edits pause that
        // long; a value of zero or less saves every edit.
        viewModelScope.launch {
            val pendingFlow = pendingMotorConfig.filterNotNull()
            val debounced = if (motorConfigPersistDebounceMs > 0L) {
                pendingFlow.debounce(motorConfigPersistDebounceMs)
            } else {
                pendingFlow
            }
            debounced.collect { persistMotorConfig(it) }
        }

        viewModelScope.launch {
            // Reads the first preferences that carry profiles to pick the startup profile; if that
            // profile is absent, activeProfile stays Loading until setActiveMotorProfile finds one.
            NonEmptyProfilesFlow(userPreferences).first().let { prefs ->
                prefs.profiles[prefs.startupProfile]?.let {
                    _activeProfile.value = LoadingProperty.Data(it)
                } ?: run {
                    _activeProfile.value = LoadingProperty.Loading
                }
            }
        }
    }

    fun updateProfile(profile: MotorProfile) {
        viewModelScope.launch {
            preferencesRepository.updateProfile(profile.motorProfileType, profile)
        }
    }
    fun setMotorType(motorType: MotorType) { viewModelScope.launch { preferencesRepository.setMotorType(motorType) } }
    fun setConnectionType(connectionType: ConnectionType) { viewModelScope.launch { preferencesRepository.setConnectionType(connectionType) } }
    fun setBleDevice(address: String, name: String) {
        viewModelScope.launch {
            preferencesRepository.setBleDevice(address, name)
            // Runs in the same coroutine after the device is stored, so the connection type
            // switches to BLE only once an address is saved.
            preferencesRepository.setConnectionType(ConnectionType.BLUETOOTH_LE)
        }
    }
    fun setHrDevice(address: String, name: String) { viewModelScope.launch { preferencesRepository.setHrDevice(address, name) } }
    fun clearHrDevice() { viewModelScope.launch { preferencesRepository.clearHrDevice() } }
    fun setDisplayUnit(displayUnit: DisplayUnit) { viewModelScope.launch { preferencesRepository.setDisplayUnit(displayUnit) } }
    fun setBatteryVoltage(volts: Int) { viewModelScope.launch { preferencesRepository.setBatteryVoltage(volts) } }
    fun setWheelSize(wheelSize: Double) { viewModelScope.launch { preferencesRepository.setWheelSize(wheelSize) } }
    fun setStartupAssistLevel(level: Int) { viewModelScope.launch { preferencesRepository.setStartupAssistLevel(level) } }
    fun setStartupRestricted(restricted: Boolean) { viewModelScope.launch { preferencesRepository.setStartupRestricted(restricted) } }
    fun setStartupProfile(profile: MotorProfileType) {
        viewModelScope.launch {
            preferencesRepository.setStartupProfile(profile)
        }
    }
    fun setEcoMaxSpeed(speed: Int) { viewModelScope.launch { preferencesRepository.setEcoMaxSpeed(speed) } }
    fun setEcoMaxPower(power: Int) { viewModelScope.launch { preferencesRepository.setEcoMaxPower(power) } }

    /**
     * Only changes the in-memory active profile and writes nothing; an unknown profile type leaves
     * the current value untouched.
     */
    fun setActiveMotorProfile(motorProfile: MotorProfileType) {
        userPreferences.value.profiles[motorProfile]?.let {
            _activeProfile.value = LoadingProperty.Data(it)
        }
    }

    fun setActiveLayoutId(id: String) { viewModelScope.launch { preferencesRepository.setActiveLayoutId(id) } }
    fun setThemeMode(themeMode: ThemeMode) { viewModelScope.launch { preferencesRepository.setThemeMode(themeMode) } }
    fun setStartupOrientation(orientation: StartupOrientation) { viewModelScope.launch { preferencesRepository.setStartupOrientation(orientation) } }
    fun setProtocolDebugCaptureEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.setProtocolDebugCaptureEnabled(enabled) }
    }
    fun setProtocolDebugCaptureSeconds(seconds: Int?) {
        viewModelScope.launch { preferencesRepository.setProtocolDebugCaptureSeconds(seconds) }
    }
    fun setOsfSettings(settings: TsdOsfSettings) { viewModelScope.launch { preferencesRepository.setOsfSettings(settings) } }
    fun setBafangSettings(settings: BafangSettings) { viewModelScope.launch { preferencesRepository.setBafangSettings(settings) } }
    /** Updates in-memory config; disk write is debounced. */
    fun setMotorConfig(config: MotorConfig) {
        // StateFlow ignores a value equal to the current one, so resubmitting the same config
        // schedules no extra save.
        pendingMotorConfig.value = config
    }

    /** Saves immediately. */
    fun persistMotorConfigNow(config: MotorConfig) {
        // Setting pending first makes motorConfig show the value at once; if it differs from the
        // previous pending value, the debounced collector will also save it again after the delay.
        pendingMotorConfig.value = config
        viewModelScope.launch { persistMotorConfig(config) }
    }

    /**
     * The motor type is read from the repository at write time rather than from
     * userPreferences.value, which holds the default UserPreferences() until that flow has a
     * subscriber.
     */
    internal suspend fun persistMotorConfig(config: MotorConfig) {
        preferencesRepository.setMotorConfig(
            preferencesRepository.userPreferences.first().motorType,
            config,
        )
    }

}

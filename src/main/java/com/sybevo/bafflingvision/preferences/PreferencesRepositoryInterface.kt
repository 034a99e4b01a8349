/*
 * Defines the contract for reading and changing the app's stored preferences. Values are read as
 * flows: user preferences, per-motor config, Bafang settings and OSF settings. Changes go through
 * suspend setters, which must be called from a coroutine. Readers observe values by collecting the
 * flows.
 */
package com.sybevo.bafflingvision.preferences

import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.tongsheng.osf.TsdOsfSettings
import kotlinx.coroutines.flow.Flow

interface PreferencesRepositoryInterface {
    val userPreferences: Flow<UserPreferences>
    /**
     * Config is looked up per MotorType, so the flow returned depends on the type passed.
     */
    fun motorConfig(motorType: MotorType): Flow<MotorConfig>

    suspend fun setWheelSize(wheelSize: Double)
    suspend fun setSavedDistance(distance: Double)
    suspend fun setBatteryVoltage(volts: Int)
    suspend fun setMotorType(motorType: MotorType)
    suspend fun updateProfile(profileType: MotorProfileType, profile: MotorProfile)
    suspend fun setStartupProfile(profile: MotorProfileType)
    suspend fun setStartupAssistLevel(level: Int)
    suspend fun setStartupRestricted(restricted: Boolean)
    suspend fun setDisplayUnit(displayUnit: DisplayUnit)
    suspend fun setBleDevice(address: String, name: String)
    suspend fun setHrDevice(address: String?, name: String?)
    /**
     * Default that clears the Hr device by passing null for both address and name. setHrDevice
     * implementations must accept nulls for this to work.
     */
    suspend fun clearHrDevice() = setHrDevice(null, null)
    suspend fun setStartupOrientation(orientation: StartupOrientation)
    suspend fun setActiveLayoutId(id: String)
    suspend fun setMotorConfig(motorType: MotorType, config: MotorConfig)
    val bafangSettings: Flow<BafangSettings>

    suspend fun setBafangSettings(settings: BafangSettings)
    suspend fun setEcoMaxSpeed(speed: Int)
    suspend fun setEcoMaxPower(power: Int)
    suspend fun setThemeMode(themeMode: ThemeMode)
    suspend fun setConnectionType(connectionType: ConnectionType)
    val osfSettings: Flow<TsdOsfSettings>

    suspend fun setOsfSettings(settings: TsdOsfSettings)
    suspend fun setProtocolDebugCaptureEnabled(enabled: Boolean)
    /**
     * A null value stands for an unlimited capture, matching the null entry in
     * ProtocolDebugCaptureDurations.options.
     */
    suspend fun setProtocolDebugCaptureSeconds(seconds: Int?)
}

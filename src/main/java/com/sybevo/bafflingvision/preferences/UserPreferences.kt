package com.sybevo.bafflingvision.preferences

import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import kotlinx.serialization.Serializable

/**
 * Data class representing the application's user preferences.
 *
 * This data class is annotated with `@Serializable` to allow it to be easily
 * serialized and deserialized.
 *
 * @property motorType The type of motor currently configured. Defaults to [MotorType.TSD_FACTORY_Z8].
 * @property connectionType The last used connection type. Defaults to [ConnectionType.USB].
 * @property bleDeviceAddress The address of the last connected BLE device. Nullable.
 * @property bleDeviceName The name of the last connected BLE device. Nullable.
 * @property hrDeviceAddress The address of the heart rate device. Nullable.
 * @property hrDeviceName The name of the heart rate device. Nullable.
 * @property profiles A map where keys are [MotorProfileType] and values are the
 *           corresponding [MotorProfile] configurations. Defaults to an empty map.
 * @property startupProfile The [MotorProfileType] to be active when the application starts.
 *           Defaults to [MotorProfileType.STANDARD].
 * @property startupRestricted Indicates if the startup profile is restricted. Defaults to `false`.
 * @property ecoMaxSpeed The maximum speed allowed when the Eco profile is active.
 *           Defaults to 25.
 * @property ecoMaxPower The maximum power allowed when the Eco profile is active.
 *           Defaults to 50.
 * @property startupAssistLevel The default assist level to apply on startup.
 *           Defaults to level 1.
 * @property displayUnit The unit system for display output.
 * @property wheelSize The wheel size, e.g. 27.5.
 * @property batteryVoltage The battery pack voltage in volts.
 * @property savedDistance The saved accumulated distance.
 * @property activeLayoutId The ID of the currently-selected user UI layout preset.
 *           Defaults to "default_portrait".
 * @property themeMode The app-level visual theme preference. Defaults to [ThemeMode.AUTO].
 * @property startupOrientation The orientation the app should use on launch.
 *           Defaults to [StartupOrientation.DEVICE].
 * @property protocolDebugCaptureEnabled Whether protocol debug capture is enabled. Defaults to `false`.
 * @property protocolDebugCaptureSeconds The protocol debug capture duration in seconds. Nullable;
 *           defaults to 30.
 */
@Serializable
data class UserPreferences(
    val motorType: MotorType = MotorType.TSD_FACTORY_Z8,
    val connectionType: ConnectionType = ConnectionType.USB,
    val bleDeviceAddress: String? = null,
    val bleDeviceName: String? = null,
    val hrDeviceAddress: String? = null,
    val hrDeviceName: String? = null,
    val profiles: Map<MotorProfileType, MotorProfile> = mapOf(),
    val startupProfile: MotorProfileType = MotorProfileType.STANDARD,
    val startupRestricted: Boolean = false,
    val ecoMaxSpeed: Int = 25,
    val ecoMaxPower: Int = 50,
    val startupAssistLevel: Int = 1,
    val displayUnit: DisplayUnit = DisplayUnit.METRIC,
    val wheelSize: Double = 27.5,
    val batteryVoltage: Int = 48,
    val savedDistance: Double = 0.0,
    val activeLayoutId: String = "default_portrait",
    val themeMode: ThemeMode = ThemeMode.AUTO,
    val startupOrientation: StartupOrientation = StartupOrientation.DEVICE,
    val protocolDebugCaptureEnabled: Boolean = false,
    val protocolDebugCaptureSeconds: Int? = 30,
)

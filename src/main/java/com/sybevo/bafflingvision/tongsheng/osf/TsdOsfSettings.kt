/*
 * Holds the motor configuration as a serializable value and derives from it packed bit-field bytes
 * and scaled numbers for the motor. Constructor parameters carry the user-facing inputs. Body
 * properties compute sensor-adjusted temperatures, a calibrated torque range, an angle lookup and
 * the feature byte once, at construction, in declaration order. The only mutable part is the
 * nested MotorFlags, which motorFlagsByte writes to before packing it with the lights and
 * walk-mode bits.
 */
package com.sybevo.bafflingvision.tongsheng.osf

import com.sybevo.bafflingvision.motor.enums.BatteryVoltage
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART.TSDMotorModes
import kotlinx.serialization.Serializable

/**
 * Some defaults are computed. pedalTorqueAdcStepAdvX100 is (52 * 24) / 36 = 34 with integer
 * division, and startupBoostTorqueFactor is 180 - 286 = -106 as a byte. batteryCurrentMax follows
 * the chosen batteryVoltage unless it is given. Because copy() is shallow, copies share one
 * MotorFlags instance and the same assist arrays.
 */
@Serializable
data class TsdOsfSettings(
    val temperatureSensorType: TemperatureSensorType = TemperatureSensorType.TMP_36,
    val usingTorqueCalibration: Boolean = true,
    val batteryVoltage: BatteryVoltage = BatteryVoltage.BATTERY_VOLTAGE_48,
    val wheelCircumferenceMM: Int = 2200,
    val uiTemperatureMinimum: Byte = 65,
    val uiTemperatureMaximum: Byte = 95,
    val uiTorqueSensorOffsetAdjust: Byte = 0,
    val torqueSensorRangeAdjust: Byte = 0,
    val torqueSensorAngleAdjust: Byte = 0,
    val torqueSensorUnweightedValue: Int = 150,
    val torqueSensorWeightedValue: Int = 300,
    val pedalTorqueAdcStepX100: Int = 67,
    val pedalTorqueAdcStepAdvX100: Int = (52 * WEIGHT_ON_PEDAL_FOR_STEP_CALIBRATION) / 36,
    val torqueSensorAdcThreshold: Int = 20,
    val startupBoostTorqueFactor: Byte = (180 - 286).toByte(),
    val startupBoostCadenceStep: Byte = 20,
    val smoothStartRampUpPercent: Byte = 35,
    val batteryOvercurrentDelay: Byte = 2,
    val motorFlags: MotorFlags = MotorFlags(),
    val featureFlags: FeatureFlags = FeatureFlags(),
    val extraSensorType: ExtraSensorType = ExtraSensorType.NONE,
    val assistLevelsMap: Map<TSDMotorModes, IntArray> = DEFAULT_ASSIST_LEVELS,
    val motorMaxPowerWatts: Int = 750,
    val motorAccelerationAdjust: Byte = 35,
    val motorDecelerationAdjust: Byte = 35,
    val startupMotorMode: TSDMotorModes = TSDMotorModes.POWER,
    val batteryCurrentMax: Byte = batteryVoltage.maxAmpsTsd,
    val batteryCapacityWh: Int = 400,
    val advancedSettingsEnabled: Boolean = false,
) {

    // The fields are var, so a change made through one settings object shows in every copy that
    // holds the same instance; motorFlagsByte writes to it.
    @Serializable
    data class MotorFlags(
        var assistLevelState: Boolean = false,
        var cruiseState: Boolean = false,
        var throttleState: Boolean = false,
        var throttleLegal: Boolean = true,
        var cruiseLegal: Boolean = false,
        var startupAssistState: Boolean = false,
    )

    @Serializable
    data class FeatureFlags(
        val motorTypeByte: Int = 0,
        val startupBoostEnabled: Boolean = false,
        val startupBoostAtZero: Boolean = false,
        val smoothStartEnabled: Boolean = false,
        val torqueSensorCalibrationEnabled: Boolean = false,
        val assistWithErrorEnabled: Boolean = false,
        val motorAssistNoPedalEnabled: Boolean = false,
        val emtbBasedOnPower: Boolean = false,
    )

    enum class ExtraSensorType(val value: Byte) {
        NONE(0),
        TEMPERATURE(1),
        THROTTLE(2)
    }

    enum class TemperatureSensorType {
        TMP_36, LM35
    }

    val lowVoltageCutOff: Int = batteryVoltage.lowVoltageCutoff

    // Computed at construction; with defaults every flag is false and motorTypeByte is 0, so the
    // byte is 0.
    val featureFlagsByte: Byte = getFeaturesByte(featureFlags)

    // Runs during construction and reads temperatureSensorType, which as a constructor parameter
    // is already set; with LM35 the default maximum 95 becomes 145, stored as -111 in a signed
    // Byte.
    val temperatureMinimum = adjustTemperatureForSensor(uiTemperatureMinimum)
    val temperatureMaximum = adjustTemperatureForSensor(uiTemperatureMaximum)

    // Lookup table indexed by torqueSensorAngleAdjust
    private val torqueAngleAdjArray = byteArrayOf((0xa0).toByte(), (0x8a).toByte(), (0x78).toByte(), (0x6b).toByte(), (0x60).toByte(), (0x58).toByte(), (0x50).toByte(), (0x4a).toByte(), (0x46).toByte(),
        (0x42).toByte(), (0x3f).toByte(), (0x3b).toByte(), (0x38).toByte(), (0x34).toByte(), (0x32).toByte(), (0x2f).toByte(), (0x2C).toByte(), (0x2a).toByte(),
        (0x27).toByte(), (0x25).toByte(), (0x24).toByte(), (0x23).toByte(), (0x22).toByte(), (0x21).toByte(), (0x20).toByte(), (0x1f).toByte(), (0x1e).toByte(),
        (0x1d).toByte(), (0x1c).toByte(), (0x1b).toByte(), (0x1a).toByte(), (0x19).toByte(), (0x18).toByte(), (0x17).toByte(), (0x16).toByte(), (0x15).toByte(),
        (0x14).toByte(), (0x13).toByte(), (0x12).toByte(), (0x11).toByte(), (0x10).toByte())

    // torqueSensorAngleAdjust indexes the 41-entry table directly, so only 0 to 40 are valid; any
    // other value throws ArrayIndexOutOfBoundsException while the object is being built.
    val torqueSensorADCAngleAdjustedValue = torqueAngleAdjArray[torqueSensorAngleAdjust.toInt()]

    // Must stay declared above the getRangedValue calls below, because properties initialize top
    // to bottom and an earlier read would see 0. The defaults give 300 - 150 = 150.
    val torqueSensorADCRange: Int = torqueSensorWeightedValue - torqueSensorUnweightedValue

    // Picks the advanced step (34 by default) when calibration is enabled in the feature flags,
    // else the basic step (67).
    val pedalTorqueAdcStepForConfig = if (featureFlags.torqueSensorCalibrationEnabled) pedalTorqueAdcStepAdvX100 else pedalTorqueAdcStepX100
    val torqueSensorADCOffsetAdjust = getRangedValue(uiTorqueSensorOffsetAdjust.toInt())

    // With defaults and calibration on, this is 6 * 150 / 160 = 5, and the middle adjustment below
    // is 20 * 150 / 160 = 18, both truncated by integer division.
    val torqueSensorCalibrationOffset = getRangedValue(ADC_TORQUE_SENSOR_CALIBRATION_OFFSET)
    val torqueSensorMiddleOffsetAdjust = getRangedValue(ADC_TORQUE_SENSOR_MIDDLE_OFFSET_ADJ)
    // Bit 0 is lights, bit 1 is walk mode, then the six MotorFlags fill bits 2 to 7 in order; with
    // default flags and lights on the result is 0x41.
    private fun getMotorConfigByte(motorFlags: MotorFlags, lights: Boolean, walkMode: Boolean): Byte {
        var data = 0
        if (lights) data = data or 0x01
        if (walkMode) data = data or 0x02
        if (motorFlags.assistLevelState) data = data or 0x04
        if (motorFlags.cruiseState) data = data or 0x08
        if (motorFlags.startupAssistState) data = data or 0x10
        if (motorFlags.throttleState) data = data or 0x20
        if (motorFlags.throttleLegal) data = data or 0x40
        if (motorFlags.cruiseLegal) data = data or 0x80
        return data.toByte()
    }

    // Clears assistLevelState on the shared MotorFlags before packing, so bit 0x04 is never set
    // through this method, and the cleared value stays in this object and in any copy.
    fun motorFlagsByte(lights: Boolean, walkMode: Boolean): Byte {
        motorFlags.assistLevelState = false
        return getMotorConfigByte(motorFlags, lights, walkMode)
    }

    fun getTorqueValue(assistLevel: Int, mode: TSDMotorModes): Byte {
        return 0
    }
    fun getAssistValue(assistLevel: Int, mode: TSDMotorModes): Byte {
        if (assistLevel <= 0) return 0
        val list = assistLevelsMap[mode] ?: return 0
        // Levels are 1-based, so level 1 reads index 0. A missing mode or a level past the array
        // end gives 0. Values are capped at 255 before the byte conversion, so 300 sends 255
        // instead of wrapping to 44; 150 reads as -106 signed.
        return list.getOrNull(assistLevel.dec())?.coerceAtMost(255)?.toByte() ?: 0
    }
    private fun getFeaturesByte(featureFlags: FeatureFlags): Byte {
        var data = 0
        if (featureFlags.startupBoostEnabled) data = data or 0x01
        if (featureFlags.startupBoostAtZero) data = data or 0x02
        if (featureFlags.smoothStartEnabled) data = data or 0x04
        if (featureFlags.torqueSensorCalibrationEnabled) data = data or 0x08
        if (featureFlags.assistWithErrorEnabled) data = data or 0x10
        if (featureFlags.motorAssistNoPedalEnabled) data = data or 0x20
        // motorTypeByte is shifted to start at bit 6, so a value of 1 sets 0x40; together with
        // startupBoostEnabled the byte is 0x41.
        data = data or (featureFlags.motorTypeByte shl 6)
        if (featureFlags.emtbBasedOnPower) data = data or 0x80
        return data.toByte()
    }

    // TMP_36 returns the value unchanged; LM35 adds 50 with Byte wrapping, so 65 becomes 115.
    fun adjustTemperatureForSensor(value: Byte): Byte {
        return if (temperatureSensorType == TemperatureSensorType.TMP_36) value else value.plus(50).toByte()
    }

    // Scales a value to the measured torque sensor ADC range when calibration is in use
    fun getRangedValue(value: Int): Int {
        // Multiplying before dividing by the target of 160 keeps precision. A measured range below
        // 160 shrinks the value, and a weighted reading below the unweighted one gives a negative
        // result.
        return if (usingTorqueCalibration) {
            value * torqueSensorADCRange / ADC_TORQUE_SENSOR_RANGE_TARGET
        } else {
            value
        }
    }
    companion object {

        private const val PEDAL_TORQUE_PER_10_BIT_ADC_STEP_BASE_X100 = 34

        private const val WEIGHT_ON_PEDAL_FOR_STEP_CALIBRATION = 24
        private const val ADC_TORQUE_SENSOR_CALIBRATION_OFFSET = 6
        private const val ADC_TORQUE_SENSOR_MIDDLE_OFFSET_ADJ = 20
        private const val PERCENT_TORQUE_SENSOR_RANGE_WITH_WEIGHT = 75
        private const val ADC_TORQUE_SENSOR_TARGET_WITH_WEIGHT = 120
        private const val ADC_TORQUE_SENSOR_RANGE_TARGET_MIN = 133
        /**
         * (100 * 120) / 75 = 160, the divisor used by getRangedValue.
         */
        private const val ADC_TORQUE_SENSOR_RANGE_TARGET = (100 * ADC_TORQUE_SENSOR_TARGET_WITH_WEIGHT) / PERCENT_TORQUE_SENSOR_RANGE_WITH_WEIGHT

        /**
         * Every settings object built with the default shares these arrays, and IntArray is
         * mutable, so writing into one changes them everywhere. Each array holds five levels, so
         * getAssistValue gives 0 for level 6 and above.
         */
        private val DEFAULT_ASSIST_LEVELS = mapOf(
            TSDMotorModes.POWER to intArrayOf(50, 100, 150, 250, 300),
            TSDMotorModes.TORQUE to intArrayOf(50, 80, 120, 160, 200),
            TSDMotorModes.CADENCE to intArrayOf(50, 75, 100, 140, 180),
            TSDMotorModes.EMTB to intArrayOf(60, 100, 140, 180, 220),
        )

    }
}

package com.sybevo.bafflingvision.ride

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Motor-specific extended data, tagged for [kotlinx.serialization]'s class discriminator.
 */
@Serializable
sealed interface ExtendedMotorDataDto {

    /**
     * Bafang battery readings plus a range field. [rangeFieldRaw] is stored verbatim, unscaled.
     */
    @Serializable
    @SerialName("bafang")
    data class Bafang(
        val packVoltageMilliVolts: Int?,
        val batteryCurrentMilliAmps: Int?,
        val stateOfChargePercent: Int?,
        val batteryTemperatureKelvin: Int?,
        val rangeFieldRaw: Int?,
    ) : ExtendedMotorDataDto

    /** TongSheng TSDZ8: battery readings plus BMS data. */
    @Serializable
    @SerialName("tsdz8Bms")
    data class Tsdz8Bms(
        val packVoltageMilliVolts: Int?,
        val batteryCurrentMilliAmps: Int?,
        val stateOfChargePercent: Int?,
        val batteryTemperatureKelvin: Int?,
        val stateOfHealthPercent: Int?,
        val remainingMah: Int?,
        val chargeCycles: Int?,
        val torqueDelta: Int,
        val bmsConnected: Boolean = false,
        val extensionLoadChannelRaw: Int = 0,
    ) : ExtendedMotorDataDto
}

/*
 * Battery readings typed as ExtendedMotorData, so they can fill the extended field of
 * MotorUpdateData.
 */
package com.sybevo.bafflingvision.motor

/**
 * Nullable values may go unreported; the last three fields are always set.
 */
data class Tsdz8BmsData(
    override val packVoltageMilliVolts: Int?,
    override val batteryCurrentMilliAmps: Int?,
    override val stateOfChargePercent: Int?,
    override val batteryTemperatureKelvin: Int?,
    val stateOfHealthPercent: Int?,
    val remainingMah: Int?,
    val chargeCycles: Int?,
    val torqueDelta: Int,
    val extensionLoadChannelRaw: Int,
    val bmsConnected: Boolean
) : ExtendedMotorData()

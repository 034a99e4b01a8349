package com.sybevo.bafflingvision.motor

/**
 * Extended motor data for Bafang controllers.
 */
data class BafangExtendedData(
    override val packVoltageMilliVolts: Int?,
    override val batteryCurrentMilliAmps: Int?,
    override val stateOfChargePercent: Int?,
    override val batteryTemperatureKelvin: Int?,
    val rangeFieldRaw: Int?,
) : ExtendedMotorData()

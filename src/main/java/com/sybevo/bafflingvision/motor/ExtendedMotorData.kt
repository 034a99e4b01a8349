package com.sybevo.bafflingvision.motor

/**
 * Base class for controller-specific extended motor data.
 * Subclass for each controller that provides additional data.
 */
sealed class ExtendedMotorData {
    /**
     * All four values are nullable, so every reader must handle absence.
     */
    abstract val packVoltageMilliVolts: Int?
    abstract val batteryCurrentMilliAmps: Int?
    abstract val stateOfChargePercent: Int?
    abstract val batteryTemperatureKelvin: Int?
}

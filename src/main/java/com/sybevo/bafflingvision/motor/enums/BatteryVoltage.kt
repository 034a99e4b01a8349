/*
 * Lists the supported battery pack voltages. Each entry carries its nominal voltage, low-voltage
 * cutoff, series cell count and a TSD current limit, and is TSD-compatible unless it sets
 * otherwise.
 */
package com.sybevo.bafflingvision.motor.enums

enum class BatteryVoltage(
    val intVoltage: Int,
    val lowVoltageCutoff: Int,
    val numberOfCells: Byte,
    val maxAmpsTsd: Byte,
    val isTsdCompatible: Boolean = true
) {
    /**
     * 36 V over 10 cells is 3.6 V per cell nominal, and the 30 V cutoff is 3.0 V per cell;
     * numberOfCells and maxAmpsTsd are Byte, so they must stay within -128..127.
     */
    BATTERY_VOLTAGE_36(intVoltage = 36, lowVoltageCutoff = 30, numberOfCells = 10, maxAmpsTsd = 16),
    BATTERY_VOLTAGE_48(intVoltage = 48, lowVoltageCutoff = 42, numberOfCells = 13, maxAmpsTsd = 12),
    BATTERY_VOLTAGE_52(
        intVoltage = 52,
        lowVoltageCutoff = 44,
        numberOfCells = 14,
        maxAmpsTsd = 23,
        isTsdCompatible = false,
    ),
    BATTERY_VOLTAGE_72(
        intVoltage = 72,
        lowVoltageCutoff = 60,
        numberOfCells = 20,
        maxAmpsTsd = 0,
        isTsdCompatible = false
    )
}

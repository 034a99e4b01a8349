package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.motor.enums.MotorType

/**
 * Human-readable fault text describing a motor-reported error code.
 *
 * Codes are per-motor-type (never a shared namespace): a Bafang `0x09` (phase line fault) is an
 * unrelated event from a TSDZ2 factory `0x09` (which carries no fault meaning at all), even though
 * the bare integers would match. See [describe].
 */
object MotorFaultCatalog {

    // Bafang fault codes.
    private val bafangFaults: Map<Int, String> = mapOf(
        0x4 to "Throttle fault (startup)",
        0x5 to "Throttle fault",
        0x6 to "Low voltage cutoff",
        0x7 to "High voltage",
        0x8 to "Hall sensor fault",
        0x9 to "Phase line fault",
        0x10 to "Controller over temperature",
        0x11 to "Motor over temperature",
        0x12 to "Current sense fault",
        0x13 to "Battery temperature sensor fault",
        0x14 to "Motor temperature sensor fault",
        0x15 to "Controller temperature sensor fault",
        0x21 to "Speed sensor fault",
        0x22 to "BMS communication fault",
        0x23 to "Headlight fault",
        0x24 to "Headlight sensor fault",
        0x25 to "Torque sensor fault",
        0x26 to "Torque/speed fault",
        0x30 to "Communication fault",
    )

    // Tongsheng stock-firmware error codes.
    private val tsdFactoryFaults: Map<Int, String> = mapOf(
        0x08 to "Undervoltage",
    )

    // TSDZ2/TSDZ8 OSF firmware "system state" flag bits; each set bit is a distinct fault worth
    // reporting by name, not just a count.
    private val osfFlagNames: List<Pair<Int, String>> = listOf(
        0x01 to "Motor not initialised",
        0x02 to "Torque sensor fault",
        0x04 to "Cadence sensor fault",
        0x08 to "Motor blocked",
        0x10 to "Throttle fault",
        0x20 to "Fatal error (undervoltage)",
        0x40 to "Battery overcurrent",
        0x80 to "Speed sensor fault",
    )

    /** Resolve a raw [code] for [motorType] into human-readable fault text, or null for an
     * unrecognised code. */
    fun describe(motorType: MotorType, code: Int): String? = when (motorType) {
        // This when covers every MotorType, so adding a type will not compile until it maps to a
        // table. Codes not in the table return null.
        MotorType.BAFANG -> bafangFaults[code]
        // Both factory variants share one table; any code other than 0x08 gives null.
        MotorType.TSD_FACTORY_Z2, MotorType.TSD_FACTORY_Z8 -> tsdFactoryFaults[code]
        // OSF codes are bitmasks, not single codes, so several faults can be reported at once.
        MotorType.TSD_TSDZ2_36V_OSF, MotorType.TSD_TSDZ2_48V_OSF, MotorType.TSD_TSDZ8_OSF ->
            describeOsfSystemState(code)
    }

    private fun describeOsfSystemState(code: Int): String? {
        // Names follow the list order, e.g. 0x0A -> "Torque sensor fault, Motor blocked". Bits
        // above 0x80 are ignored.
        val set = osfFlagNames.filter { (bit, _) -> bit and code != 0 }.map { (_, name) -> name }
        // Zero yields null, not an empty string, matching the "unrecognised" result of the other
        // tables.
        return set.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }
}

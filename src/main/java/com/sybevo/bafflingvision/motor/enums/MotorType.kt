/*
 * Lists the selectable motors, each with a display label and its MotorConfigFamily. BAFANG is the
 * only entry in the BAFANG family, and the other five are TSD.
 */
package com.sybevo.bafflingvision.motor.enums

enum class MotorType(
    val displayValue: String,
    val configFamily: MotorConfigFamily
) {
    TSD_FACTORY_Z8(displayValue = "Tongsheng TSDZ8", configFamily = MotorConfigFamily.TSD),
    TSD_FACTORY_Z2(displayValue = "Tongsheng TSDZ2", configFamily = MotorConfigFamily.TSD),
    /**
     * All three OSF entries map to MotorDataType.TSDZ_OSF through dataType. Declaration order
     * fixes ordinal and entries order.
     */
    TSD_TSDZ8_OSF(displayValue = "TSDZ8 48v (OSF)", configFamily = MotorConfigFamily.TSD),
    TSD_TSDZ2_36V_OSF(displayValue = "TSDZ2 36v (OSF)", configFamily = MotorConfigFamily.TSD),
    TSD_TSDZ2_48V_OSF(displayValue = "TSDZ2 48v (OSF)", configFamily = MotorConfigFamily.TSD),
    BAFANG(displayValue = "Bafang BBS02/BBSHD", configFamily = MotorConfigFamily.BAFANG)
}

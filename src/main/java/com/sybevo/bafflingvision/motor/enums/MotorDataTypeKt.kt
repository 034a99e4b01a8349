/*
 * Maps each MotorType to its MotorDataType, and the three OSF variants share TSDZ_OSF. The when
 * has no else, so a new MotorType entry fails to compile until it is mapped here.
 */
@file:JvmName("MotorDataTypeKt")

package com.sybevo.bafflingvision.motor.enums

val MotorType.dataType: MotorDataType
    get() = when (this) {
        MotorType.TSD_FACTORY_Z2 -> MotorDataType.TSDZ_FACTORY_Z2
        MotorType.TSD_FACTORY_Z8 -> MotorDataType.TSDZ_FACTORY_Z8
        MotorType.TSD_TSDZ8_OSF,
        MotorType.TSD_TSDZ2_36V_OSF,
        MotorType.TSD_TSDZ2_48V_OSF -> MotorDataType.TSDZ_OSF

        MotorType.BAFANG -> MotorDataType.BAFANG_BBSFW
    }

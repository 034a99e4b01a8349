/*
 * Serializable data format tags; MotorType.dataType maps every motor type to one.
 */
package com.sybevo.bafflingvision.motor.enums

import kotlinx.serialization.Serializable

@Serializable
enum class MotorDataType {
    TSDZ_FACTORY_Z2,
    TSDZ_FACTORY_Z8,
    TSDZ_OSF,
    BAFANG_BBSFW
}

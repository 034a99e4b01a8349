/*
 * Serializable record of a layout's id, name and settings; only id and name lack defaults, so
 * decoded JSON may omit the rest.
 */
package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.motor.enums.MotorDataType
import kotlinx.serialization.Serializable

@Serializable
data class LayoutMetadata(
    val id: String,
    val name: String,
    val thumbnailFileName: String? = null,
    val motorDataType: MotorDataType? = null,
    val orientation: LayoutOrientation? = null,
    val sortIndex: Int = 0,
    val isArchived: Boolean = false,
)

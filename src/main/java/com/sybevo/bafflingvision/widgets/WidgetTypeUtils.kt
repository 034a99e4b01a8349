@file:JvmName("WidgetTypeKt")

package com.sybevo.bafflingvision.widgets

import com.sybevo.bafflingvision.motor.enums.MotorDataType

/** Whether this widget type is usable with the given motor data type. */
fun WidgetType.isAvailableFor(dataType: MotorDataType): Boolean =
   restrictedToDataTypes == null || dataType in restrictedToDataTypes

/** The subset of [WidgetType] entries usable with [dataType]. Preserves declaration order. */
fun availableWidgetTypes(dataType: MotorDataType): List<WidgetType> =
   WidgetType.entries.filter { it.isAvailableFor(dataType) }

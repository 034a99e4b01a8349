/*
 * Lists every widget kind the dashboard can offer, each with a display label, a WidgetCategory and
 * an optional set of motor data types it needs. isAvailableFor treats a null set as usable with
 * any data type and otherwise requires membership. availableWidgetTypes filters entries by that
 * test in declaration order, so the order here is the order callers receive.
 */
package com.sybevo.bafflingvision.widgets

import com.sybevo.bafflingvision.motor.enums.MotorDataType

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization an enum is written by its entry name by default, so renaming an entry
 * changes the stored form.
 */
@Serializable
enum class WidgetType (
   val displayLabel: String,
   val category: WidgetCategory,
   /**
    * Set of [MotorDataType] this widget is restricted to, or null if it works for any data type.
    */
   val restrictedToDataTypes: Set<MotorDataType>? = null,
) {
   /**
    * No restriction set, so isAvailableFor returns true for every MotorDataType.
    */
   SPEED("Speed", WidgetCategory.SPEED),
   SPEED_TYPE_1("Speed gauge", WidgetCategory.BAR_GAUGES),
   AMPS_TYPE_1("Amp gauge", WidgetCategory.BAR_GAUGES),
   WATTS_TYPE_1("Watts gauge", WidgetCategory.BAR_GAUGES),
   /**
    * For BAFANG_BBSFW this set lacks the data type, so the torque gauge is filtered out, while
    * VOLTAGE_TYPE_1 below stays.
    */
   TORQUE_TYPE_1("Torque gauge", WidgetCategory.BAR_GAUGES,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z2, MotorDataType.TSDZ_FACTORY_Z8, MotorDataType.TSDZ_OSF)),
   VOLTAGE_TYPE_1("Voltage gauge", WidgetCategory.BAR_GAUGES,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8, MotorDataType.BAFANG_BBSFW)),
   /**
    * Only TSDZ_FACTORY_Z8 can show this gauge; the same single-type set recurs for most
    * BATTERY-category entries.
    */
   STATE_OF_CHARGE_TYPE_1("Charge gauge", WidgetCategory.BAR_GAUGES,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   CIRCULAR_SPEED_AND_WATTS("Speed and Watts", WidgetCategory.ROUND_GAUGES),
   SPEEDOMETER_CIRCLE("Speedometer", WidgetCategory.ROUND_GAUGES),
   /**
    * Labels are not unique: this shares "Speed" with SPEED and is told apart only by its category.
    */
   SPEED_GRAPH("Speed", WidgetCategory.LINE_GRAPHS),
   AMPS_GRAPH("Amps", WidgetCategory.LINE_GRAPHS),
   WATTS_GRAPH("Watts", WidgetCategory.LINE_GRAPHS),
   TORQUE_GRAPH("Torque", WidgetCategory.LINE_GRAPHS,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z2, MotorDataType.TSDZ_FACTORY_Z8, MotorDataType.TSDZ_OSF)),
   VOLTAGE_GRAPH("Voltage", WidgetCategory.LINE_GRAPHS,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8, MotorDataType.BAFANG_BBSFW)),
   STATE_OF_CHARGE_GRAPH("State of charge", WidgetCategory.LINE_GRAPHS,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   TEMPERATURE_GRAPH("Battery temperature", WidgetCategory.LINE_GRAPHS,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   /**
    * Same label as HEART_RATE, and unrestricted like it, but in a different category.
    */
   HEART_RATE_GRAPH("Heart rate", WidgetCategory.LINE_GRAPHS),
   /**
    * Entries are not grouped by category, so this SPEED-category entry comes after the line graphs
    * in entries order.
    */
   MAX_SPEED("Max Speed", WidgetCategory.SPEED),
   AVG_SPEED("Average Speed", WidgetCategory.SPEED),
   AMPS("Amps", WidgetCategory.POWER),
   MAX_AMPS("Max amps", WidgetCategory.POWER),
   WATTS("Watts", WidgetCategory.POWER),
   MAX_WATTS("Max Watts", WidgetCategory.POWER),
   ASSIST_LEVEL("Assist level", WidgetCategory.ASSIST),
   ASSIST_UP("Assist Up Button", WidgetCategory.ASSIST),
   ASSIST_DOWN("Assist Down Button", WidgetCategory.ASSIST),
   TRIP_DISTANCE("Trip distance travelled", WidgetCategory.TRIP),
   TOTAL_DISTANCE("Total distance travelled", WidgetCategory.TRIP),
   RIDE_RECORDING("Ride recording", WidgetCategory.TRIP),
   WALK_MODE("Walk mode", WidgetCategory.OTHER),
   HEART_RATE("Heart rate", WidgetCategory.OTHER),
   RIDE_MODE("Sport/Eco mode", WidgetCategory.OTHER),
   LAYOUT_LOCK("Layout lock", WidgetCategory.OTHER),
   ERROR("Error warning icon", WidgetCategory.OTHER),
   NAVIGATION("Next turn", WidgetCategory.OTHER),
   MAP("Map", WidgetCategory.OTHER),
   LITE_MAP("Map (lite)", WidgetCategory.OTHER),
   TEXT("Label", WidgetCategory.OTHER),
   BATTERY("Battery level", WidgetCategory.BATTERY),
   /**
    * Restricted like VOLTAGE_TYPE_1 and VOLTAGE_GRAPH to TSDZ_FACTORY_Z8 and BAFANG_BBSFW.
    */
   BATTERY_VOLTAGE("Battery voltage", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8, MotorDataType.BAFANG_BBSFW)),
   BATTERY_CURRENT("Load channel (raw)", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   STATE_OF_CHARGE("State of charge", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   STATE_OF_HEALTH("State of health", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   REMAINING_CAPACITY("Remaining capacity", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   CHARGE_CYCLES("Charge cycles", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   BATTERY_TEMPERATURE("Battery temperature", WidgetCategory.BATTERY,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   TORQUE_DELTA("Torque delta", WidgetCategory.OTHER,
      restrictedToDataTypes = setOf(MotorDataType.TSDZ_FACTORY_Z8)),
   /**
    * The only entry restricted to BAFANG_BBSFW alone.
    */
   BAFANG_RANGE("Range / power field", WidgetCategory.OTHER,
      restrictedToDataTypes = setOf(MotorDataType.BAFANG_BBSFW)),
   /**
    * Drawing entries have no restriction, so they are offered for every data type.
    */
   DRAWING_BOX("Box", WidgetCategory.DRAWING),
   DRAWING_LINE("Line", WidgetCategory.DRAWING),
   DRAWING_CIRCLE("Circle", WidgetCategory.DRAWING),
}

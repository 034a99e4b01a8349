/*
 * Defines the serializable sealed hierarchy of dashboard widgets and a factory that builds a
 * default widget for each WidgetType. Every subtype exposes the same placement (x, y, width,
 * height), visibility flags and label, and withCommon is the single way to change those shared
 * fields without knowing the concrete subtype. getNewWidgetByType first constructs the subtype
 * with its per-type settings, optionally adjusts its size, and then applies the type's display
 * label as a final withCommon step.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.widgets.WidgetType
import java.util.UUID
import kotlinx.serialization.Serializable

// Opaque white as an ARGB value.
const val WHITE_ARGB = 4294967295L

@Serializable
sealed class DashboardWidget {
    abstract val id: String
    abstract val x: Float
    abstract val y: Float
    abstract val width: Float
    abstract val height: Float

    abstract val showSettings: Boolean
    abstract val showCard: Boolean
    abstract val showLabel: Boolean
    abstract val showCardOnEdit: Boolean
    abstract val label: String
    /**
     * Each parameter defaults to the receiver's current value, so a caller names only what
     * changes, e.g. withCommon(label = "Speed") keeps id, position, size and flags; the concrete
     * subtype decides how the result is built.
     */
    abstract fun withCommon(
        id: String = this.id,
        x: Float = this.x,
        y: Float = this.y,
        width: Float = this.width,
        height: Float = this.height,
        showSettings: Boolean = this.showSettings,
        showCard: Boolean = this.showCard,
        showLabel: Boolean = this.showLabel,
        showCardOnEdit: Boolean = this.showCardOnEdit,
        label: String = this.label
    ): DashboardWidget

    companion object {
        /**
         * Random UUID text, so two calls practically never collide and ids need no shared counter.
         */
        fun newId(): String = UUID.randomUUID().toString()

        fun getNewWidgetByType(widgetType: WidgetType): DashboardWidget {
            // Used as an expression with no else branch, so adding a WidgetType constant without
            // mapping it here fails compilation instead of silently falling through.
            val newWidget = when(widgetType) {
                WidgetType.TEXT -> TextWidget()
                WidgetType.DRAWING_BOX -> BoxWidget()
                WidgetType.DRAWING_LINE -> LineWidget()
                WidgetType.DRAWING_CIRCLE -> CircleWidget()
                WidgetType.SPEED -> SpeedWidget()
                WidgetType.CIRCULAR_SPEED_AND_WATTS  -> CircularSpeedAndWattsWidget()
                WidgetType.SPEEDOMETER_CIRCLE  -> SpeedometerCircleWidget()
                WidgetType.BATTERY -> BatteryWidget()
                WidgetType.WALK_MODE -> WalkModeWidget()
                WidgetType.LAYOUT_LOCK -> LayoutLockWidget()
                WidgetType.RIDE_MODE -> RideModeWidget()
                WidgetType.RIDE_RECORDING -> RideRecordingWidget()
                WidgetType.ASSIST_LEVEL -> AssistLevelWidget()
                WidgetType.ASSIST_UP -> AssistUpWidget()
                WidgetType.ASSIST_DOWN -> AssistDownWidget()
                WidgetType.ERROR -> ErrorWidget()
                WidgetType.HEART_RATE -> HeartRateWidget()
                WidgetType.NAVIGATION -> NavigationWidget()
                // Map variants get an explicit 240 by 240 size; the later label call passes only
                // label, so its other defaults are read from this already-resized widget.
                WidgetType.MAP -> MapWidget().withCommon(width = 240f, height = 240f)
                WidgetType.LITE_MAP -> LiteMapWidget().withCommon(width = 240f, height = 240f)
                WidgetType.SPEED_TYPE_1 -> SpeedBarGraphWidget()
                // All these graph types share one constructor call and differ only by the
                // widgetType they carry.
                WidgetType.SPEED_GRAPH,
                WidgetType.WATTS_GRAPH,
                WidgetType.AMPS_GRAPH,
                WidgetType.TORQUE_GRAPH,
                WidgetType.STATE_OF_CHARGE_GRAPH -> LineGraphWidget(widgetType = widgetType)
                WidgetType.VOLTAGE_GRAPH -> {
                    // Voltage, temperature and heart-rate graphs pass a second positional argument
                    // (60, 60, 200) in place of the constructor default used above.
                    LineGraphWidget(widgetType, 60)
                }
                WidgetType.TEMPERATURE_GRAPH -> LineGraphWidget(
                    widgetType,
                    60
                )
                WidgetType.HEART_RATE_GRAPH -> LineGraphWidget(
                    widgetType,
                    200
                )
                WidgetType.WATTS_TYPE_1,
                WidgetType.AMPS_TYPE_1 -> {
                    BarGraphWidget(widgetType = widgetType)
                }
                WidgetType.VOLTAGE_TYPE_1 -> {
                    // Voltage, state-of-charge and torque bars pass false as the first argument
                    // plus an explicit maxValue (60, 100, 100).
                    BarGraphWidget(false, maxValue = 60, widgetType = widgetType)
                }
                WidgetType.STATE_OF_CHARGE_TYPE_1 -> {
                    BarGraphWidget(false, maxValue = 100, widgetType = widgetType)
                }
                WidgetType.TORQUE_TYPE_1 -> {
                    BarGraphWidget(false, maxValue = 100, widgetType = widgetType)
                }
                // Single-value readouts all map to the generic OtherWidget, which is told its type
                // so it can pick the value to show.
                WidgetType.MAX_SPEED,
                WidgetType.AVG_SPEED,
                WidgetType.AMPS,
                WidgetType.MAX_AMPS,
                WidgetType.WATTS,
                WidgetType.MAX_WATTS,
                WidgetType.TRIP_DISTANCE,
                WidgetType.TOTAL_DISTANCE,
                WidgetType.BATTERY_VOLTAGE,
                WidgetType.BATTERY_CURRENT,
                WidgetType.STATE_OF_CHARGE,
                WidgetType.STATE_OF_HEALTH,
                WidgetType.REMAINING_CAPACITY,
                WidgetType.CHARGE_CYCLES,
                WidgetType.BATTERY_TEMPERATURE,
                WidgetType.TORQUE_DELTA,
                WidgetType.BAFANG_RANGE -> OtherWidget(widgetType = widgetType)
            }
            // Applied last so every branch, including the resized map widgets, ends with its
            // type's displayLabel.
            return newWidget.withCommon(label = widgetType.displayLabel)
        }
    }
}

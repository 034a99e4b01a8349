/*
 * Serializable settings for a speed bar graph dashboard widget, whose shared layout fields can be
 * swapped through withCommon while its own settings stay as they are.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name identifies this type in serialized data, so changing it would stop stored data
 * from matching this class; properties missing from the input take these defaults.
 */
@Serializable
@SerialName("SpeedBarGraphWidget")
data class SpeedBarGraphWidget(
    val exponential: Boolean = true,
    val showMinMax: Boolean = true,
    val displayUnits: DisplayUnit = DisplayUnit.METRIC,
    val maxValue: Int = 99,
    override val id: String = DashboardWidget.newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 240f,
    override val height: Float = 200f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = true,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Label"
) : DashboardWidget() {

    /**
     * Returns a new widget with every shared field replaced.
     */
    override fun withCommon(
        id: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        showSettings: Boolean,
        showCard: Boolean,
        showLabel: Boolean,
        showCardOnEdit: Boolean,
        label: String
    ): SpeedBarGraphWidget {
        // Only the shared fields are passed, so exponential, showMinMax, displayUnits and maxValue
        // keep their current values and the receiver stays unchanged.
        return copy(
            id = id,
            x = x,
            y = y,
            width = width,
            height = height,
            showSettings = showSettings,
            showCard = showCard,
            showLabel = showLabel,
            showCardOnEdit = showCardOnEdit,
            label = label
        )
    }

}

/*
 * Defines a serializable dashboard widget that shows speed, combining a unit choice and a
 * unit-label flag with the layout and visibility fields shared by every DashboardWidget. It is
 * immutable, so the withCommon override makes each change by building a new copy.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed to SpeedWidget, so renaming the class leaves the stored name unchanged.
 * Any field missing from decoded data takes its default here, for example a 240 by 200 size, and
 * each new instance draws a fresh id from newId().
 */
@Serializable
@SerialName("SpeedWidget")
data class SpeedWidget(
    val displayUnit: DisplayUnit = DisplayUnit.METRIC,
    val displayUnits: Boolean = false,

    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 240f,
    override val height: Float = 200f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = true,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Label"
): DashboardWidget() {
    /**
     * Replaces only the shared fields through copy and keeps displayUnit and displayUnits as they
     * are, so moving a widget to x = 10 leaves its speed settings untouched.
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
    ) = copy(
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

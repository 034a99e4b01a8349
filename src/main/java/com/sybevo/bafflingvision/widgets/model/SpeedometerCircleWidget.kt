/*
 * Holds the saved settings of a circular speedometer widget as an immutable data class. Its own
 * fields cover the top speed, unit and text colouring, and the rest are the position, size and
 * display flags it shares with every DashboardWidget; edits to those shared fields go through
 * withCommon.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes the serial name SpeedometerCircle as the type discriminator when
 * this widget is encoded polymorphically.
 */
@Serializable
@SerialName("SpeedometerCircle")
data class SpeedometerCircleWidget(
    val maxSpeed: Int = 60,
    val displayUnit: DisplayUnit = DisplayUnit.METRIC,
    val colorizeText: Boolean = true,

    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 240f,
    override val height: Float = 200f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = true,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Label",
) : DashboardWidget() {

    /**
     * Builds the result with copy, so maxSpeed, displayUnit and colorizeText carry over unchanged;
     * moving a default widget to x = 50 still keeps maxSpeed 60.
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
    ): SpeedometerCircleWidget = copy(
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

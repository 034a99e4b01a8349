/*
 * Defines a serializable dashboard widget of type RideMode that holds only the shared position,
 * size and display fields, each with a default. Its withCommon override returns a copy with every
 * shared field replaced.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The name RideMode is written as this class's serial name in place of its class name.
 */
@Serializable
@SerialName("RideMode")
data class RideModeWidget(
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
     * Builds the result with the data class copy, so this instance stays unchanged and the
     * returned widget is still a RideModeWidget.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean, showLabel: Boolean,
        showCardOnEdit: Boolean, label: String,
    ) = copy(
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard, showLabel = showLabel,
        showCardOnEdit = showCardOnEdit, label = label,
    )
}

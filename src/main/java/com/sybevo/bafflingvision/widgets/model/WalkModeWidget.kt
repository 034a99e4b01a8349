/*
 * Defines a serializable dashboard widget that carries only the shared position, size and display
 * fields, defaulting to 240 by 200 at the origin. withCommon applies shared edits through copy.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialization, the serial name "WalkMode", not the class name, identifies this
 * type.
 */
@Serializable
@SerialName("WalkMode")
data class WalkModeWidget(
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
     * Returns a new WalkModeWidget, so generic edits keep the concrete type.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean,
        showLabel: Boolean, showCardOnEdit: Boolean, label: String,
    ) = copy(id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard,
        showLabel = showLabel, showCardOnEdit = showCardOnEdit, label = label)
}

/*
 * Describes a dashboard widget that carries only the shared position, size, label and visibility
 * properties of DashboardWidget, and updates them by building a new copy of itself.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "AssistUp" is written as the type tag when widgets are serialized as
 * DashboardWidget, so renaming it breaks loading saved dashboards; newId() runs for each instance
 * built without an id.
 */
@SerialName("AssistUp")
@Serializable
data class AssistUpWidget(
    override val showSettings: Boolean = false,
    override val showCard: Boolean = false,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = false,

    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 240f,
    override val height: Float = 200f,
    override val label: String = "Label",
    ) : DashboardWidget() {

    /**
     * Returns a new instance with every common property replaced through copy, leaving the
     * receiver unchanged.
     */
    override fun withCommon(
        id: String, x: Float, y: Float,
        width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean,
        showLabel: Boolean, showCardOnEdit: Boolean,
        label: String,
    ) = copy(
        id = id, x = x, y = y,
        width = width, height = height,
        showSettings = showSettings, showCard = showCard,
        showLabel = showLabel, showCardOnEdit = showCardOnEdit,
        label = label,
    )

}

/*
 * Holds a dashboard widget that carries just a widgetType and the layout and display options
 * shared by all widgets; a new one sits at the origin as a 240 by 200 box with a fresh id from
 * newId(). The "OtherWidget" serial name identifies this class when it is serialized as a
 * DashboardWidget.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.widgets.WidgetType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Widgets that only have common options, and no unique settings.
 */
@Serializable
@SerialName("OtherWidget")
data class OtherWidget(
    val widgetType: WidgetType,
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
     * Returns a data-class copy with every shared field taken from the arguments, so callers must
     * pass current values for fields they keep; widgetType is not a parameter and carries over
     * unchanged.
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

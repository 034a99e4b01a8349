/*
 * Line-graph dashboard widget model that adds a widget type and a maxValue to the layout and
 * display fields it overrides from DashboardWidget. withCommon gives shared code one way to
 * replace those common fields.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.widgets.WidgetType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is stored as the type tag when encoded through DashboardWidget. Renaming it
 * would stop saved data from decoding.
 */
@Serializable
@SerialName("LineGraphWidget")
data class LineGraphWidget(
        val widgetType: WidgetType,
        val maxValue: Int = 100,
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
     * copy keeps widgetType and maxValue, so moving, resizing or relabelling leaves the graph
     * settings unchanged.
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
            label: String,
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

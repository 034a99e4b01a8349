/*
 * Describes a serializable bar-graph dashboard widget: its own settings (exponential, showMinMax,
 * maxValue, widgetType) plus the layout and visibility fields it overrides from DashboardWidget.
 * Those common fields are changed only through withCommon, which returns a copy instead of
 * modifying this instance.
 */
package com.sybevo.bafflingvision.widgets.model

import com.sybevo.bafflingvision.widgets.WidgetType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stored under the polymorphic name "OtherBarGraphWidget", not the class name, so changing that
 * string stops previously saved data from decoding as this class.
 */
@Serializable
@SerialName("OtherBarGraphWidget")
data class BarGraphWidget(
    val exponential: Boolean = true,
    val showMinMax: Boolean = true,
    val maxValue: Int = 35,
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
     * Returns a copy with all ten common fields replaced; exponential, showMinMax, maxValue and
     * widgetType carry over unchanged.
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
        label = label,
    )
}

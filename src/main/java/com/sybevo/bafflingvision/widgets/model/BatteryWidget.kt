/*
 * A serializable dashboard widget model that adds a displayGraph flag to the shared layout fields,
 * defaulting to a 240 by 200 card at the origin.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName fixes the stored type name, so renaming the class won't change how saved widgets
 * are identified.
 */
@Serializable
@SerialName("BatteryWidget")
data class BatteryWidget(
    val displayGraph: Boolean = true,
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
     * Copying keeps displayGraph intact while replacing every shared field, so generic edits never
     * reset the graph setting.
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
    ): BatteryWidget = this.copy(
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

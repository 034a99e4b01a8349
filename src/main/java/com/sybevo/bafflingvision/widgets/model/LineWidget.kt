/*
 * Models a serializable dashboard widget that adds a foreground color, an optional background
 * color and a rotation angle to the position, size, label and card flags it shares with
 * DashboardWidget. Updates never mutate it: withCommon and withRotation each return a copy with
 * only the named fields changed.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the same identifier in serialized data even if the class is renamed,
 * and the defaults fill any field missing when decoding.
 */
@Serializable
@SerialName("LineWidget")
data class LineWidget(
    val foregroundColor: Long = WHITE_ARGB,
    val backgroundColor: Long? = null,
    override val rotationDegrees: Float = 0f,
    override val id: String = DashboardWidget.newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 200f,
    override val height: Float = 60f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = false,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = false,
    override val label: String = "Label"
) : DashboardWidget(), RotatableWidget {
    /**
     * Every shared field is replaced, while both colors and rotationDegrees carry over, so code
     * that moves or resizes widgets keeps this one's colors and angle.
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
    ): LineWidget = copy(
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

    /**
     * Returns the base DashboardWidget type, so callers must cast to reach the colors.
     */
    override fun withRotation(rotationDegrees: Float): DashboardWidget = copy(rotationDegrees = rotationDegrees)
}

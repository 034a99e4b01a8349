/*
 * Holds one serializable dashboard widget whose position, size, label and display flags all come
 * from the shared DashboardWidget properties, with no extra fields of its own.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "AssistDown" serial name tags this type in serialized output, so changing it affects
 * decoding of stored widgets; the defaults give a 240 by 200 widget at the origin.
 */
@Serializable
@SerialName("AssistDown")
data class AssistDownWidget(
    override val showSettings: Boolean = false,
    override val showCard: Boolean = false,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = false,
    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 240f,
    override val height: Float = 200f,
    override val label: String = "Label"
) : DashboardWidget() {
    /**
     * Returns a copy with every common property replaced by the arguments, letting callers move,
     * resize or relabel it through the base type.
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
        showSettings = showSettings,
        showCard = showCard,
        showLabel = showLabel,
        showCardOnEdit = showCardOnEdit,
        id= id, x=x, y=y, width=width, height=height, label=label
    )
}

/*
 * Describes an assist level dashboard widget as a serializable data class, written under the type
 * name "AssistLevel". Each field has a default: a 240 by 200 box at the origin, the label "Label",
 * every flag off, and an id from newId().
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Assist level widget */
@Serializable
@SerialName("AssistLevel")
data class AssistLevelWidget(
    override val showSettings: Boolean = false, override val showCard: Boolean = false,
    override val showLabel: Boolean = false, override val showCardOnEdit: Boolean = false,
    override val id: String = newId(), override val x: Float = 0f, override val y: Float = 0f,
    override val width: Float = 240f, override val height: Float = 200f, override val label: String = "Label"
) : DashboardWidget() {
    /**
     * Returns a new instance built with copy(), leaving this one unchanged. All ten constructor
     * fields are replaced by the arguments, so the result keeps no value from the original.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean, showLabel: Boolean, showCardOnEdit: Boolean, label: String
    ) = copy(
        id = id, x = x, y = y, width = width, height = height,
        showCard = showCard, showLabel = showLabel, showSettings = showSettings, showCardOnEdit = showCardOnEdit, label = label
    )
}

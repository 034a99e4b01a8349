/*
 * Holds a serializable dashboard panel that shows one text string, serialized under the name
 * "TextWidget". Every field has a default, and a new id comes from DashboardWidget.newId()
 * whenever none is given.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A free-text panel. Only [text] beyond the common layout/style fields.
 */
@Serializable
@SerialName("TextWidget")
data class TextWidget(
    val text: String = "Default text",
    override val id: String = DashboardWidget.newId(),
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
     * Returns a copy in which all the shared layout and style fields take the given arguments
     * while text stays unchanged, so callers can update the common fields without knowing the
     * subtype.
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
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings,
        showCard = showCard,
        showLabel = showLabel,
        showCardOnEdit = showCardOnEdit,
        label = label
    )
}

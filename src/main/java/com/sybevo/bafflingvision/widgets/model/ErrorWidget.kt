/*
 * A serializable dashboard widget that holds only the shared position, size, label and visibility
 * fields, with defaults that hide everything and size it 240 by 200.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, is written to serialized data, so renaming the class keeps
 * stored widgets readable only if this stays the same.
 */
@Serializable
@SerialName("ErrorWidget")
data class ErrorWidget(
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
     * Returns a new instance with all ten common fields replaced and leaves this one unchanged;
     * because id is passed in explicitly, copy does not call newId again.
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
    ): ErrorWidget = copy(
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

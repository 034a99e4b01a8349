/*
 * Holds a serializable, immutable circle widget: its foreground and optional background colors,
 * its rotation and the layout and display fields shared by dashboard widgets. Changes never alter
 * an instance; withCommon and withRotation each return an edited copy.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class path, is what gets written for this type. Each default-built
 * instance gets a fresh id from newId().
 */
@Serializable
@SerialName("CircleWidget")
data class CircleWidget(
    val foregroundColor: Long = WHITE_ARGB,
    val backgroundColor: Long? = null,
    override val rotationDegrees: Float = 0f,
    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 160f,
    override val height: Float = 160f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = false,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = false,
    override val label: String = "Label",
) : DashboardWidget(), RotatableWidget {
    /**
     * Replaces every shared field in a single copy, leaving the colors and rotation as they were.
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
        id = id, x = x, y = y,
        width = width, height = height,
        showSettings = showSettings,
        showCard = showCard,
        showLabel = showLabel,
        showCardOnEdit = showCardOnEdit,
        label = label,
    )

    /**
     * Changes only the angle and returns the base DashboardWidget type.
     */
    override fun withRotation(rotationDegrees: Float): DashboardWidget =
        copy(rotationDegrees = rotationDegrees)
}

/*
 * Holds one dashboard widget's position, size and display flags as an immutable, serializable
 * value, which changes only through withCommon copying it with new shared fields while keeping its
 * concrete type.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name replaces the default fully qualified class name, so stored data stays
 * readable if the package is renamed.
 */
@Serializable
@SerialName("HeartRateWidget")
data class HeartRateWidget(
    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 200f,
    override val height: Float = 120f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = true,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Label",
) : DashboardWidget() {
    /**
     * Building the result with copy keeps it a HeartRateWidget, so shared fields can be replaced
     * through the DashboardWidget override without losing the subtype.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean, showLabel: Boolean,
        showCardOnEdit: Boolean,
        label: String,
    ): HeartRateWidget = copy(
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard, showLabel = showLabel,
        showCardOnEdit = showCardOnEdit,
        label = label,
    )
}

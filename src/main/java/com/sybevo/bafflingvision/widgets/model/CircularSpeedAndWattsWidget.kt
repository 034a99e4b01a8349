/*
 * Describes a dashboard widget holding a ring maximum in watts plus the shared placement and
 * display fields of DashboardWidget. withCommon rebuilds it through copy, so maxWatts survives
 * edits to the shared fields.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed apart from the Kotlin class name, so renaming the class does not change
 * how saved widgets are identified.
 */
@Serializable
@SerialName("CircularSpeedAndWattsWidget")
data class CircularSpeedAndWattsWidget(
    // Configurable max watts for the ring
    val maxWatts: Int = 1500,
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
     * Returns a new instance with every shared field replaced and maxWatts kept; the receiver
     * stays unchanged.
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
    ): CircularSpeedAndWattsWidget = copy(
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

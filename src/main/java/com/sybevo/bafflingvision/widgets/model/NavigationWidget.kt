/*
 * Describes a navigation dashboard widget: three display flags of its own plus the common
 * position, size, visibility and label fields that DashboardWidget declares. Each new instance
 * gets a fresh id from DashboardWidget.newId() unless one is passed in. withCommon rebuilds the
 * widget through copy, replacing every shared field while keeping the three navigation flags.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name is the type tag used when this is encoded as a DashboardWidget, so stored
 * data keeps decoding even if the class is renamed or moved.
 */
@Serializable
@SerialName("NavigationWidget")
data class NavigationWidget(
    val showInstruction: Boolean = true,      // "Turn left" text
    val showEta: Boolean = true,              // estimated time of arrival
    val hideWhenIdle: Boolean = false,        // disappear when no active route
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
     * Returns NavigationWidget rather than the base type, so callers that change shared fields
     * keep the navigation-specific flags and the concrete type.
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
    ): NavigationWidget = copy(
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

/*
 * A serializable dashboard widget that has only the common position, size and display fields it
 * overrides from DashboardWidget; withCommon rebuilds it through copy while keeping the concrete
 * type.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "LayoutLock" tags this subtype in polymorphic JSON, so renaming it stops stored
 * data from decoding; a new instance with no id gets a fresh one from DashboardWidget.newId().
 */
@Serializable
@SerialName("LayoutLock")
data class LayoutLockWidget(
    override val id: String = DashboardWidget.newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 120f,
    override val height: Float = 120f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Layout lock",
) : DashboardWidget() {

    /**
     * All ten fields are passed straight to copy, so the result keeps the LayoutLockWidget type
     * and takes none of its values from the receiver.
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
    ): LayoutLockWidget = copy(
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

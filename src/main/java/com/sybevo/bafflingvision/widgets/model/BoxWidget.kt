/*
 * Holds a box widget's foreground and optional background color alongside the shared dashboard
 * widget fields, each with a default, so a bare BoxWidget() starts 160 by 120 at the origin with a
 * fresh id. withCommon lets shared code replace the common fields while the colors carry over.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed here, so serialized data keeps this name even if the class is renamed.
 */
@Serializable
@SerialName("BoxWidget")
data class BoxWidget(
    val foregroundColor: Long = WHITE_ARGB,
    val backgroundColor: Long? = null,
    override val id: String = DashboardWidget.newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 160f,
    override val height: Float = 120f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = false,
    override val showLabel: Boolean = false,
    override val showCardOnEdit: Boolean = false,
    override val label: String = "Label"
) : DashboardWidget() {

    /**
     * copy replaces only the named arguments, so foregroundColor and backgroundColor stay as they
     * are on this instance.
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
    ): BoxWidget = copy(
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard,
        showLabel = showLabel, showCardOnEdit = showCardOnEdit, label = label
    )
}

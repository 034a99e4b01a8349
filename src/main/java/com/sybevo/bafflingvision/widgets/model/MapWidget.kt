/*
 * Holds a dashboard map widget as serializable data. It keeps map settings (lite mode, zoom,
 * style, location following) alongside the position, size, visibility and label fields it
 * overrides from DashboardWidget. withCommon swaps only those shared fields and keeps the map
 * settings.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically, this name marks the stored data as a MapWidget, so renaming it
 * stops older saved data from decoding as this type.
 */
@SerialName("MapWidget")
@Serializable
data class MapWidget(
    val liteMode: Boolean = false,
    val zoom: Float = 15f,
    val mapStyle: MapWidgetStyle = MapWidgetStyle.NORMAL,
    val followLocation: Boolean = true,
    override val id: String = newId(),
    override val x: Float = 0f, override val y: Float = 0f,
    override val width: Float = 240f, override val height: Float = 200f,
    override val showSettings: Boolean = true, override val showCard: Boolean = true,
    override val showLabel: Boolean = true, override val showCardOnEdit: Boolean = true,
    override val label: String = "Label"
) : DashboardWidget() {
    /**
     * Builds a new instance through copy, so liteMode, zoom, mapStyle and followLocation carry
     * over unchanged. For example, a zoom-12 widget moved to x = 100 still has zoom 12.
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
    ): MapWidget = copy(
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

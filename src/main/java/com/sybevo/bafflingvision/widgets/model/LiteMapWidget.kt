package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Live map widget with options for following the rider, bearing-up rotation
 * and a navigation overlay.
 */
@Serializable
@SerialName("LiteMapWidget")
data class LiteMapWidget(
    val zoom: Float               = 15f,
    val mapStyle: MapWidgetStyle  = MapWidgetStyle.NORMAL,
    /** Rider marker stays centred as they move. */
    val followLocation: Boolean   = true,
    /** Map rotates so rider's heading points up. */
    val bearingUp: Boolean        = false,
    val showAccuracyCircle: Boolean = false,
    val showRiderMarker: Boolean  = true,
    /** Show the navigation overlay. */
    val showNavOverlay: Boolean   = true,
    /** Hide the navigation overlay when idle. */
    val hideNavWhenIdle: Boolean  = true,

    override val id: String       = DashboardWidget.newId(),
    override val x: Float         = 0f,
    override val y: Float         = 0f,
    override val width: Float     = 240f,
    override val height: Float    = 240f,
    override val showSettings: Boolean    = true,
    override val showCard: Boolean        = true,
    override val showLabel: Boolean       = true,
    override val showCardOnEdit: Boolean  = true,
    override val label: String    = "Label",
) : DashboardWidget() {
    /**
     * Returns a new LiteMapWidget with only the shared DashboardWidget fields replaced, so a
     * generic edit such as a move, resize or relabel keeps the zoom, style, follow, bearing-up and
     * overlay settings as they were. This instance is left unchanged, since copy builds a new one.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean, showLabel: Boolean,
        showCardOnEdit: Boolean, label: String,
    ) = copy(
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard, showLabel = showLabel,
        showCardOnEdit = showCardOnEdit, label = label,
    )
}

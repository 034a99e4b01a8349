/*
 * Defines a serializable dashboard widget whose position, size and display flags all have
 * defaults, so a bare constructor call gives a 280 by 200 widget at 0,0 with a fresh id.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dashboard widget for ride recording, serialized as "RideRecording".
 */
@Serializable
@SerialName("RideRecording")
data class RideRecordingWidget(
    override val id: String = newId(),
    override val x: Float = 0f,
    override val y: Float = 0f,
    override val width: Float = 280f,
    override val height: Float = 200f,
    override val showSettings: Boolean = true,
    override val showCard: Boolean = true,
    override val showLabel: Boolean = true,
    override val showCardOnEdit: Boolean = true,
    override val label: String = "Label",
) : DashboardWidget() {
    /**
     * Replaces every common property through copy and keeps the concrete RideRecordingWidget type;
     * this class has no other properties, so the result equals a new instance built from the same
     * arguments.
     */
    override fun withCommon(
        id: String, x: Float, y: Float, width: Float, height: Float,
        showSettings: Boolean, showCard: Boolean, showLabel: Boolean,
        showCardOnEdit: Boolean, label: String,
    ): RideRecordingWidget = copy(
        id = id, x = x, y = y, width = width, height = height,
        showSettings = showSettings, showCard = showCard,
        showLabel = showLabel, showCardOnEdit = showCardOnEdit, label = label,
    )
}

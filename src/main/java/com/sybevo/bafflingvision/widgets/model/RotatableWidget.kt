package com.sybevo.bafflingvision.widgets.model

/**
 * A widget that can be rotated.
 */
interface RotatableWidget {
    /**
     * Measured in degrees; this interface sets no range or normalization.
     */
    val rotationDegrees: Float

    /** Returns this widget with the given rotation applied. */
    fun withRotation(rotationDegrees: Float): DashboardWidget
}

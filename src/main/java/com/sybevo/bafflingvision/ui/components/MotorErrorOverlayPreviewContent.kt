/*
 * Supplies two preview bodies that render MotorErrorOverlay with a fixed fault code, one per motor
 * type.
 */
package com.sybevo.bafflingvision.ui.components

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.motor.enums.MotorType

// Preview contents for two motor types.
internal val bafangErrorPreviewContent: @Composable () -> Unit = {
    MotorErrorOverlay(
        faultCode = 33,
        motorType = MotorType.BAFANG
    )
}

/**
 * Fault code 2 with TSD_FACTORY_Z2 previews the overlay for a second motor type.
 */
internal val tongshengErrorPreviewContent: @Composable () -> Unit = {
    MotorErrorOverlay(
        faultCode = 2,
        motorType = MotorType.TSD_FACTORY_Z2
    )
}

/*
 * Serializable motor setting: a current ceiling in amps plus one assist setting per level.
 */
package com.sybevo.bafflingvision.motor.config

import kotlinx.serialization.Serializable

@Serializable
data class MotorConfig(
    val maxCurrentAmps: Int,
    val levels: List<AssistLevelConfig>
)

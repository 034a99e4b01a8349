/*
 * Serializable assist level setting: a target current percent and a speed cap percent.
 */
package com.sybevo.bafflingvision.motor.config

import kotlinx.serialization.Serializable

@Serializable
data class AssistLevelConfig(
    val targetCurrentPercent: Int,
    val maxSpeedPercent: Int
)

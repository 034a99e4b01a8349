/*
 * Builds the default motor configuration, choosing the level count and current ceiling from the
 * motor type's config family.
 */
@file:JvmName("MotorConfigKt")

package com.sybevo.bafflingvision.motor.config

import com.sybevo.bafflingvision.motor.enums.MotorConfigFamily
import com.sybevo.bafflingvision.motor.enums.MotorType

fun defaultMotorConfig(motorType: MotorType): MotorConfig {
    // Target current percent per assist level — 7 to 98
    val defaultLevelPercents = listOf(7, 10, 14, 19, 26, 36, 50, 70, 98)

    // BAFANG yields 9 levels at 30 A, and TSD yields 5 levels at 20 A.
    val (levelCount, maxCurrentAmps) = when (motorType.configFamily) {
        MotorConfigFamily.BAFANG -> 9  to 30
        MotorConfigFamily.TSD    -> 5  to 20
    }

    // Index 0 is an off level, so TSD gets 0, 7, 10, 14, 19 and 26 percent.
    val levels = listOf(
        AssistLevelConfig(targetCurrentPercent = 0, maxSpeedPercent = 0)
    ) + (1..levelCount).map { level ->
        AssistLevelConfig(
            targetCurrentPercent = defaultLevelPercents[level - 1],
            maxSpeedPercent      = 100
        )
    }

    return MotorConfig(maxCurrentAmps = maxCurrentAmps, levels = levels)
}

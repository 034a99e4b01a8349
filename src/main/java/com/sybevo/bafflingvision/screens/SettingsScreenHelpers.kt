/*
 * Builds the wheel-size choices for settings and converts between their labels and diameters in
 * inches. 700c labels map to computed diameters, and other labels are one-decimal inch strings.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.motor.enums.MotorType

import java.math.RoundingMode
import java.text.DecimalFormat

private const val MM_PER_INCH = 25.4
private const val SEVEN_HUNDRED_BSD_MM = 622.0

private val sevenHundredWidthsMm = listOf(23, 25, 28, 32, 35, 38, 40, 45)
internal val sevenHundredOptions: List<Pair<String, Double>> =
  sevenHundredWidthsMm.map { widthMm ->
    val diameterInches = (SEVEN_HUNDRED_BSD_MM + (widthMm * 2)) / MM_PER_INCH
    "700x${widthMm}c" to diameterInches
  }

/**
 * Order is 15–26 by 1, then 26.5–27.5 by 0.5, then the 700c labels, then 28–32 by 0.5.
 */
internal val wheelSizeOptions =
  generateInchList(15.0, 26.0, 1.0) +
    generateInchList(26.5, 27.5, 0.5) +
    sevenHundredOptions.map { it.first } +
    generateInchList(28.0, 32.0, 0.5)

fun generateListWithIncrements(start: Double, end: Double, step: Double): List<Double> {
  // The start value is always emitted, and the sequence stops once the next step would pass end.
  return generateSequence(start) { current ->
      val next = current + step
      if (next <= end) next else null
    }
    .toList()
}

fun generateInchList(start: Double, end: Double, step: Double) =
  generateListWithIncrements(start, end, step).map {
    DecimalFormat("#.#")
      .apply { roundingMode = RoundingMode.HALF_UP }
      .format(it) + " inches"
  }

internal fun parseWheelSizeOption(option: String, fallback: Double): Double {
  sevenHundredOptions.find { it.first == option }?.let {
    return it.second
  }

  return option.removeSuffix(" inches").toDoubleOrNull() ?: fallback
}

internal fun formatWheelSizeOption(wheelSize: Double): String {
  // Exact equality works for values that came from sevenHundredOptions, so a 700c choice
  // round-trips to its label.
  sevenHundredOptions.find { it.second == wheelSize }?.let {
    return it.first
  }

  // "#.#" drops a trailing zero and rounds half up, so 26.0 gives "26 inches".
  return DecimalFormat("#.#").apply { roundingMode = RoundingMode.HALF_UP }.format(wheelSize) +
    " inches"
}

internal fun startupAssistOptions(
  motorType: MotorType,
  bafangSettings: BafangSettings,
): List<Int> {
  // Non-Bafang motors get levels 1 to 5, and a Bafang maxLevel below 1 yields an empty list.
  val maxLevel = if (motorType == MotorType.BAFANG) bafangSettings.assistLevels.maxLevel else 5
  return (1..maxLevel).toList()
}

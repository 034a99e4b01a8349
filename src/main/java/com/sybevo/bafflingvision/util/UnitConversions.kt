/*
 * Converts between miles and kilometres; the Int overloads round to the nearest whole number (10
 * miles gives 16), the Double overloads keep fractions.
 */
package com.sybevo.bafflingvision.util

import kotlin.math.roundToInt

fun milesToKm(miles: Int): Int = (miles * 1.609344).roundToInt()
fun kmToMiles(km: Int): Int = (km * 0.621371).roundToInt()
fun kmToMiles(km: Double): Double = km * 0.621371
fun milesToKm(miles: Double): Double = miles * 1.609344

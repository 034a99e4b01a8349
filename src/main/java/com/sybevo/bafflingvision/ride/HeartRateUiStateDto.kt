/*
 * Serializable heart rate snapshot: bpm stays null when unknown, and graph defaults to empty.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.Serializable

@Serializable
data class HeartRateUiStateDto(
    val bpm: Int? = null,
    val graph: List<GraphPointDto> = emptyList()
)

/*
 * Pairs a Long time with a Double value; both fields are required when deserializing, since
 * neither has a default.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.Serializable

@Serializable
data class GraphPointDto(
    val time: Long,
    val value: Double
)

/*
 * Groups heart-rate, optional navigation and connection-error state into one serializable value;
 * every field has a default, so missing fields decode to these values.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.Serializable

@Serializable
data class AuxiliaryUiStateDto(
    val heartRate: HeartRateUiStateDto = HeartRateUiStateDto(),
    val navigation: NavigationStateDto? = null,
    val connectionError: Boolean = false
)

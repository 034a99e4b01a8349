/*
 * Defines the serializable records of a ride log: a header, samples of motor and auxiliary state,
 * and a footer, with each kind told apart in polymorphic serialization by its SerialName tag.
 */
package com.sybevo.bafflingvision.ride

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RideLogLine {
    /**
     * schemaVersion defaults to 1 when a header is built without it.
     */
    @Serializable
    @SerialName("header")
    data class Header(
        val schemaVersion: Int = 1,
        val startedAtEpochMs: Long,
        val appVersion: String,
        val motorType: String,
    ) : RideLogLine

    @Serializable
    @SerialName("sample")
    data class Sample(
        val recordedAtEpochMs: Long,
        val motor: MotorUiStateDto,
        val auxiliary: AuxiliaryUiStateDto,
    ) : RideLogLine

    @Serializable
    @SerialName("footer")
    data class Footer(
        val stoppedAtEpochMs: Long,
        val sampleCount: Int,
        val reason: String,
    ) : RideLogLine
}

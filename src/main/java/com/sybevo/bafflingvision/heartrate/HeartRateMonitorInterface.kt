package com.sybevo.bafflingvision.heartrate

import kotlinx.coroutines.flow.StateFlow

/**
 * Connects to a chosen Bluetooth chest strap (heart-rate service 0x180D) and streams the live bpm
 * readings.
 *
 * Each instance targets one device and survives dropped links: it retries until you call
 * [disconnect].
 */
interface HeartRateMonitorInterface {

    /**
     * Latest heart rate in beats per minute; null while no fresh reading is held.
     */
    val heartRateBpm: StateFlow<Int?>

    /**
     * Latest link state. Changes connecting to connected when the subscription goes live, to
     * connecting again if the link drops and while a retry is pending, and to disconnected after
     * [disconnect].
     */
    val connectionState: StateFlow<HrConnectionState>

    /**
     * Starts connecting and retries dropped links until [disconnect]. No-op if already started.
     */
    fun connect()

    /**
     * Stops connecting, cancels any pending retry, and closes the current link.
     */
    fun disconnect()
}

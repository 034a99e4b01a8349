/*
 * Lists the three states a heart-rate connection can be in.
 */
package com.sybevo.bafflingvision.heartrate

enum class HrConnectionState {
    Disconnected,
    Connecting,
    Connected,
}

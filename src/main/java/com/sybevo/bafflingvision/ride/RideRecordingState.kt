package com.sybevo.bafflingvision.ride

/**
 * Lifecycle of a ride recording.
 */
enum class RideRecordingState {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal and compareTo results.
     */
    Idle,
    Recording,
    Paused
}

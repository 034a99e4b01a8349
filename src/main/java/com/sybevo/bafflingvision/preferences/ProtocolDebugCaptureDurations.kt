package com.sybevo.bafflingvision.preferences

/**
 * Selectable protocol debug capture durations in seconds; `null` means unlimited.
 */
object ProtocolDebugCaptureDurations {
    val options: List<Int?> = listOf(15, 30, 45, 60, 300, null)

    /**
     * For example, 300 becomes "300 s" and null becomes "Unlimited".
     */
    fun label(seconds: Int?): String = seconds?.let { "$it s" } ?: "Unlimited"
}

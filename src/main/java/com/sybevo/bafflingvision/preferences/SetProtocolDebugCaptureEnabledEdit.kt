/*
 * Stores the protocol debug capture on/off flag under PROTOCOL_DEBUG_CAPTURE_ENABLED and
 * overwrites any earlier value.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

private class SetProtocolDebugCaptureEnabledEdit(
    private val enabled: Boolean,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_ENABLED] = enabled
    }
}

/*
 * Writes the protocol debug capture duration into mutable preferences, storing the unlimited
 * marker when seconds is null.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProtocolDebugCaptureSeconds(preferences: MutablePreferences, seconds: Int?) {
    preferences[PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_SECONDS] = seconds ?: PreferencesRepository.PROTOCOL_DEBUG_CAPTURE_SECONDS_UNLIMITED
}

/*
 * Stores the given id under the active layout preference key.
 */
package com.sybevo.bafflingvision.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.activeLayoutIdEdit(id: String) = set(PreferencesRepository.ACTIVE_LAYOUT_ID, id)

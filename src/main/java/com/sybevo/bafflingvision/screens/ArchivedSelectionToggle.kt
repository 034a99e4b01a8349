/*
 * Builds a no-argument callback for one archived layout that either starts archived selection or
 * toggles within it, depending on the shared selection-mode state.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class ArchivedSelectionToggle(
    private val layout: LayoutMetadata,
    private val archivedSelectionMode: MutableState<Boolean>,
    private val selectedArchivedIds: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        // The mode is checked on every call: while it is off, the first call enters selection with
        // this layout's id, and while it is on, later calls pass the id to the toggle helper
        // instead.
        if (!archivedSelectionMode.value) {
            layoutSelectionScreenEnterArchivedSelection(
                archivedSelectionMode = archivedSelectionMode,
                selectedArchivedIds = selectedArchivedIds,
                layoutId = layout.id
            )
        } else {
            layoutSelectionScreenToggleArchivedSelection(
                selectedArchivedIds = selectedArchivedIds,
                archivedSelectionMode = archivedSelectionMode,
                layoutId = layout.id
            )
        }
    }
}

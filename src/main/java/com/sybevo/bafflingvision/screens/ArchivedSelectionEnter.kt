/*
 * Binds one archived layout and two shared Compose states into a no-argument callback that, when
 * called, enters archived selection mode with that layout's id.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class ArchivedSelectionEnter(
    private val layout: LayoutMetadata,
    private val archivedSelectionMode: MutableState<Boolean>,
    private val selectedArchivedIds: MutableState<Set<String>>
) : Function0<Unit> {
    /**
     * The id is read from the captured layout, so each instance acts on exactly one layout.
     */
    override fun invoke() = layoutSelectionScreenEnterArchivedSelection(
        archivedSelectionMode = archivedSelectionMode,
        selectedArchivedIds = selectedArchivedIds,
        layoutId = layout.id
    )
}

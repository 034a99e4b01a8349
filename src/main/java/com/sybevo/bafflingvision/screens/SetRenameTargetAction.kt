/*
 * Builds a no-argument callback that stores one captured layout in shared Compose state as the
 * rename target, so readers of that state recompose.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class SetRenameTargetAction(
    private val layout: LayoutMetadata,
    private val renameTarget: MutableState<LayoutMetadata?>
) : Function0<Unit> {
    override fun invoke() {
        renameTarget.value = layout
    }
}

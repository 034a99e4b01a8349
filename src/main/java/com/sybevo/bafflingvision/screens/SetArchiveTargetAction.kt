/*
 * Builds a no-argument callback that stores one captured layout in shared Compose state as the
 * archive target, so readers of that state recompose.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class SetArchiveTargetAction(
    private val layout: LayoutMetadata,
    private val archiveTarget: MutableState<LayoutMetadata?>
) : Function0<Unit> {
    override fun invoke() {
        archiveTarget.value = layout
    }
}

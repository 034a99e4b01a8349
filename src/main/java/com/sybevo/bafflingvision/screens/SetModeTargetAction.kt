/*
 * Builds a no-argument callback that stores one captured layout in shared Compose state as the
 * mode target, so readers of that state recompose.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableState

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class SetModeTargetAction(
    private val layout: LayoutMetadata,
    private val modeTarget: MutableState<LayoutMetadata?>
) : Function0<Unit> {
    override fun invoke() {
        modeTarget.value = layout
    }
}

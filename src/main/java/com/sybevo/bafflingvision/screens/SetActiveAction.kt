/*
 * Builds a no-argument callback that asks the view model to make one captured layout active,
 * identified by its id.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata
import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

internal class SetActiveAction(
    private val viewModel: LayoutSelectionViewModel,
    private val layout: LayoutMetadata
) : Function0<Unit> {
    override fun invoke() = viewModel.setActive(layout.id)
}

/*
 * Wraps a LayoutSelectionViewModel as a function mapping a layout id to its background image File.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import java.io.File

internal class BackgroundImageFileRef(
    private val viewModel: LayoutSelectionViewModel
) : Function1<String, File> {
    override fun invoke(layoutId: String) = viewModel.backgroundImageFile(layoutId)
}

/*
 * Wraps a LayoutSelectionViewModel as a function from a layout id to that layout's background
 * image File, passing each call straight through.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import java.io.File

internal class ArchivedBackgroundImageFileRef(
    private val viewModel: LayoutSelectionViewModel
) : Function1<String, File> {
    override fun invoke(layoutId: String) = viewModel.backgroundImageFile(layoutId)
}

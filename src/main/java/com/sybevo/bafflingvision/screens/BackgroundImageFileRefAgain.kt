package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.viewmodels.LayoutSelectionViewModel

import java.io.File

internal class BackgroundImageFileRefAgain(
    private val receiver: LayoutSelectionViewModel
) : Function1<String, File> {
    /**
     * Same mapping as BackgroundImageFileRef; the id comes from the caller.
     */
    override fun invoke(layoutId: String) = receiver.backgroundImageFile(layoutId)
}

/*
 * Captures a layout and an editor-opening callback, and calls the callback with that layout's id.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata

internal class OpenInEditorAction(
    private val openInEditor: (String) -> Unit,
    private val layout: LayoutMetadata
) : Function0<Unit> {
    override fun invoke() = openInEditor(layout.id)
}

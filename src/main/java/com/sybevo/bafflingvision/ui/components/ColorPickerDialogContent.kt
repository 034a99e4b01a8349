package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the dialog's cancel button.
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

// Preview content with no-op callbacks.
internal val colorPickerDialogPreviewContent: @Composable () -> Unit = {
    ColorPickerDialog(
        onColorSelected = {
        },
        onDismiss = {
        },
    )
}

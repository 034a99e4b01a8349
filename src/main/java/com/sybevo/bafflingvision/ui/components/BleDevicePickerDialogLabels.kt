package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the picker's exit button.
internal val exitButtonContent: @Composable RowScope.() -> Unit = {
    Text("Exit")
}

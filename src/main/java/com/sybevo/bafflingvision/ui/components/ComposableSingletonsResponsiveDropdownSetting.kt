package com.sybevo.bafflingvision.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Preview contents with no-op callbacks.
internal val responsiveDropdownSettingPreviewContent: @Composable () -> Unit = {
    ResponsiveDropdownSetting(
        label = "Motor Type",
        selectedValue = "Tongsheng",
        isOpen = false,
        onOpenChange = {
        },
        items = listOf(
            "Tongsheng",
            "Simulation"
        ),
        onItemSelected = {
        },
        minDropdownWidth = 250.dp
    )
}

/**
 * Same arguments as the first preview: same label, items and 250.dp minimum width, with isOpen
 * false so the list stays collapsed.
 */
internal val responsiveDropdownSettingSecondPreviewContent: @Composable () -> Unit = {
    ResponsiveDropdownSetting(
        label = "Motor Type",
        selectedValue = "Tongsheng",
        isOpen = false,
        onOpenChange = {
        },
        items = listOf(
            "Tongsheng",
            "Simulation"
        ),
        onItemSelected = {
        },
        minDropdownWidth = 250.dp
    )
}

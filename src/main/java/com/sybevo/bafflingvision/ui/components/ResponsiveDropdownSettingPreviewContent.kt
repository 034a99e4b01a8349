package com.sybevo.bafflingvision.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Preview contents with no-op callbacks.
internal val responsiveDropdownSettingPreviewContent: @Composable () -> Unit = {
    ResponsiveDropdownSetting(
        label = "Motor Type",
        currentValue = "Tongsheng",
        expanded = false,
        onExpandedChange = {
        },
        options = listOf(
            "Tongsheng",
            "Simulation"
        ),
        onOptionSelected = {
        },
        minWidthForHorizontal = 250.dp
    )
}

/**
 * Same arguments as the first preview: same label, items and 250.dp minimum width, with expanded
 * false so the list stays collapsed.
 */
internal val responsiveDropdownSettingSecondPreviewContent: @Composable () -> Unit = {
    ResponsiveDropdownSetting(
        label = "Motor Type",
        currentValue = "Tongsheng",
        expanded = false,
        onExpandedChange = {
        },
        options = listOf(
            "Tongsheng",
            "Simulation"
        ),
        onOptionSelected = {
        },
        minWidthForHorizontal = 250.dp
    )
}

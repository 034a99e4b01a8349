package com.sybevo.bafflingvision.ui.components

import androidx.compose.runtime.Composable

// Preview contents with no-op callbacks.
internal val dropdownSettingPreviewContent: @Composable () -> Unit = {
    DropdownSetting(
        label = "Motor Type",
        currentValue = "Tongsheng (Standard)",
        expanded = false,
        onExpandedChange = {
        },
        options = listOf(
            "Tongsheng (Standard)", "Tongsheng (Open source)", "Simulation"
        ),
        onOptionSelected = {
        },
    )
}

/**
 * Vertical variant; currentValue "Metric" is one of the listed items, and expanded false keeps the
 * menu closed in the preview.
 */
internal val dropdownSettingVerticalPreviewContent: @Composable () -> Unit = {
    DropdownSettingVertical(
        label = "Display Unit",
        currentValue = "Metric",
        expanded = false,
        onExpandedChange = {
        },
        options = listOf(
            "Metric", "Imperial"
        ),
        onOptionSelected = {
        }
    )
}

/**
 * Inner variant takes no label, only currentValue, which here matches the first of the three
 * items.
 */
internal val dropdownSettingInnerPreviewContent: @Composable () -> Unit = {
    DropdownSettingInner(
        currentValue = "Option 1",
        expanded = false,
        onExpandedChange = {
        },
        options = listOf(
            "Option 1", "Option 2", "Option 3"
        ),
        onOptionSelected = {
        },
    )
}

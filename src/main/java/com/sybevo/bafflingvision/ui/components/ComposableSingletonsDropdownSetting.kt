package com.sybevo.bafflingvision.ui.components

import androidx.compose.runtime.Composable

// Preview contents with no-op callbacks.
internal val dropdownSettingPreviewContent: @Composable () -> Unit = {
    DropdownSetting(
        label = "Motor Type",
        selectedValue = "Tongsheng (Standard)",
        isOpen = false,
        onOpenChange = {
        },
        items = listOf(
            "Tongsheng (Standard)", "Tongsheng (Open source)", "Simulation"
        ),
        onItemSelected = {
        },
    )
}

/**
 * Vertical variant; selectedValue "Metric" is one of the listed items, and isOpen false keeps the
 * menu closed in the preview.
 */
internal val dropdownSettingVerticalPreviewContent: @Composable () -> Unit = {
    DropdownSettingVertical(
        label = "Display Unit",
        selectedValue = "Metric",
        isOpen = false,
        onOpenChange = {
        },
        items = listOf(
            "Metric", "Imperial"
        ),
        onItemSelected = {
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
        isOpen = false,
        onOpenChange = {
        },
        items = listOf(
            "Option 1", "Option 2", "Option 3"
        ),
        onItemSelected = {
        },
    )
}

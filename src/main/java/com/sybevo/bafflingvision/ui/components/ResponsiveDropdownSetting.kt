package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme

/**
 * A thin wrapper around [DropdownSetting] and [DropdownSettingVertical] that automatically
 * switches to the vertical layout if there is not enough horizontal space for a side-by-side layout.
 *
 * @param label The label for the setting.
 * @param currentValue The currently selected value.
 * @param expanded Whether the dropdown is expanded.
 * @param onExpandedChange Callback for when the expanded state changes.
 * @param options The list of options to display.
 * @param onOptionSelected Callback when an option is selected.
 * @param modifier The modifier to be applied to the layout.
 * @param minWidthForHorizontal The minimum width required to show the horizontal layout. Defaults to 250.dp.
 */
@Composable
fun ResponsiveDropdownSetting(
    label: String,
    currentValue: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>,
    onOptionSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    minWidthForHorizontal: Dp = 250.dp
) {
    // maxWidth is the width the parent offers, and the choice is made again on every measure, so
    // resizing or rotation switches layouts. fillMaxWidth is added after the caller's modifier.
    // Under an unbounded width, such as inside a horizontal scroll, maxWidth is infinite and the
    // side-by-side layout is always used.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Strict comparison: exactly minWidthForHorizontal (250.dp by default) still gets the
        // side-by-side layout, while 249.dp stacks.
        if (maxWidth < minWidthForHorizontal) {
            // The caller's modifier applies only to the outer box and is not passed to either
            // layout.
            DropdownSettingVertical(
                label = label,
                currentValue = currentValue,
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                options = options,
                onOptionSelected = onOptionSelected
            )
        } else {
            DropdownSetting(
                label = label,
                currentValue = currentValue,
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                options = options,
                onOptionSelected = onOptionSelected
            )
        }
    }
}

// region Preview

@Preview(name = "Horizontal - 350dp", widthDp = 350)
@Composable
private fun ResponsiveDropdownSettingHorizontalPreview() {
    BafflingVisionTheme(darkTheme = false) {
        var expanded by remember { mutableStateOf(false) }
        val options = listOf("Tone Mapping", "Color Inversion", "Auto")

        // Equal min and max pin the box width, so the threshold check sees a fixed size.
        Box(modifier = Modifier.widthIn(max = 700.dp, min = 700.dp)) {
            ResponsiveDropdownSetting(
                label = "Processing Mode",
                currentValue = "Auto",
                expanded = expanded,
                onExpandedChange = { expanded = it },
                options = options,
                onOptionSelected = {
                    // No-op for preview
                }
            )
        }
    }
}

@Preview(name = "Vertical - 350dp", widthDp = 350)
@Composable
private fun ResponsiveDropdownSettingVerticalPreview() {
    BafflingVisionTheme(darkTheme = true) {
        var expanded by remember { mutableStateOf(false) }
        val options = listOf("Tone Mapping", "Color Inversion", "Auto")

        Box(modifier = Modifier.widthIn(max = 300.dp, min = 300.dp)) {
            ResponsiveDropdownSetting(
                label = "Processing Mode",
                currentValue = "Auto",
                expanded = expanded,
                onExpandedChange = { expanded = it },
                options = options,
                minWidthForHorizontal = 350.dp,
                onOptionSelected = {
                    // No-op for preview
                }
            )
        }
    }
}

// endregion

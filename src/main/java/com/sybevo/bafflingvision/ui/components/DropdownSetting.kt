/*
 * Renders a labelled, read-only dropdown for a settings screen, with the label beside the field
 * when there is enough width and above it otherwise. DropdownSetting measures the width it is
 * given and picks either a Row or DropdownSettingVertical. Both of those hand the field and the
 * menu to DropdownSettingInner. None of the three keeps state: the caller owns the expanded flag
 * and the current value, gets open and close requests through onExpandedChange, and gets picks
 * through onOptionSelected. Nothing changes on screen until the caller passes new values back in.
 */
package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme

@Composable
fun DropdownSetting(
    label: String,
    currentValue: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>,
    modifier: Modifier = Modifier,
    minWidthForHorizontal: Dp = 400.dp,
    onOptionSelected: (String) -> Unit
) {
    // BoxWithConstraints exposes maxWidth, so the layout choice follows the space the parent
    // actually grants rather than the screen size.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The test is inclusive: with the default 400.dp, a width of 400.dp gives the horizontal
        // layout and 399.dp gives the vertical one.
        val isHorizontal = maxWidth >= minWidthForHorizontal

        if (isHorizontal) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the label whatever width remains after the spacer and the
                // dropdown are measured, so a long label wraps instead of pushing the field out of
                // the row.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Spacer(modifier = Modifier.width(16.dp))
                DropdownSettingInner(
                    currentValue = currentValue,
                    expanded = expanded,
                    onExpandedChange = onExpandedChange,
                    options = options,
                    onOptionSelected = onOptionSelected
                )
            }
        } else {
            // The caller's modifier is already applied to the enclosing box, so it is not passed
            // again here.
            DropdownSettingVertical(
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

@Composable
fun DropdownSettingVertical(
    label: String,
    currentValue: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>,
    onOptionSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val onPrimaryContainer = MaterialTheme.colorScheme.onPrimaryContainer

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = onPrimaryContainer
        )
        DropdownSettingInner(
            currentValue = currentValue,
            expanded = expanded,
            onExpandedChange = onExpandedChange,
            options = options,
            onOptionSelected = onOptionSelected
        )
    }
}

@Composable
fun DropdownSettingInner(
    currentValue: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>,
    onOptionSelected: (String) -> Unit
) {
    val onPrimaryContainer = MaterialTheme.colorScheme.onPrimaryContainer

    // ExposedDropdownMenuBox only reports toggle requests through onExpandedChange; whether the
    // menu is open depends solely on the expanded value passed back in.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
    ) {
        // The field only displays the value: readOnly with an empty onValueChange means typing
        // cannot change currentValue. The PrimaryNotEditable anchor makes a tap toggle the menu
        // instead of starting text input.
        TextField(
            modifier = Modifier.menuAnchor(
                type = ExposedDropdownMenuAnchorType.PrimaryNotEditable
            ),
            value = currentValue,
            onValueChange = {},
            readOnly = true,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            colors = ExposedDropdownMenuDefaults.textFieldColors(),
        )

        // Tapping outside or pressing back sends a close request to the caller, because the menu
        // cannot close itself.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // An empty options list opens an empty menu; duplicate strings become separate items
            // that report the same value.
            options.forEach {
                // The selection is reported before the close request, so the caller sees the new
                // value first. Both callbacks fire on every click, even when the option equals
                // currentValue.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = it,
                            color = onPrimaryContainer
                        )
                    },
                    onClick = {
                        onOptionSelected(it)
                        onExpandedChange(false)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}

/**
 * The previews fix expanded to true with no-op callbacks, so the open menu is shown. They cover
 * the adaptive wrapper in the light theme and the stacked and bare variants in the dark theme.
 */
@Preview
@Composable
private fun DropdownSettingPreview() {
    BafflingVisionTheme(
        darkTheme = false
    ) {
        DropdownSetting(
            label = "Label",
            currentValue = "Current value",
            expanded = true,
            onExpandedChange = {},
            options = listOf("Something option 1", "Something about option 2"),
            onOptionSelected = {}
        )
    }
}

@Preview
@Composable
private fun DropdownSettingVerticalPreview() {
    BafflingVisionTheme(
        darkTheme = true
    ) {
        DropdownSettingVertical(
            label = "Label",
            currentValue = "Current value",
            expanded = true,
            onExpandedChange = {},
            options = listOf("Something option 1", "Something about option 2"),
            onOptionSelected = {}
        )
    }
}

@Preview
@Composable
private fun DropdownSettingInnerPreview() {
    BafflingVisionTheme(
        darkTheme = true
    ) {
        DropdownSettingInner(
            currentValue = "Current value",
            expanded = true,
            onExpandedChange = {},
            options = listOf("Something option 1", "Something about option 2"),
            onOptionSelected = {}
        )
    }
}

/*
 * Renders the Bafang block of a settings screen: a title, two or three dropdowns and a divider.
 * Each dropdown shows the display text of the current value. Picking an option finds the enum
 * entry with the same display text, copies bafangPrefs with only that field changed, and passes
 * the copy to onSettingsChanged. The caller must pass the new settings back in before the shown
 * values change. One remembered key tracks the open dropdown, so opening one closes the others.
 */
package com.sybevo.bafflingvision.bafang.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.bafang.BafangSettings
import com.sybevo.bafflingvision.ui.components.DropdownSetting

/**
 * Emits its children with no wrapping layout, so the caller's layout arranges them.
 */
@Composable
fun BafangSettingsSection(
    bafangPrefs: BafangSettings,
    onSettingsChanged: (BafangSettings) -> Unit
) {
    // Holds the key of the open dropdown, or null when none is open; any dropdown reporting false
    // clears it, whichever one was open.
    var expandedDropdown by remember { mutableStateOf<String?>(null) }

    Text(
        text = "Bafang settings",
        style = MaterialTheme.typography.titleLarge
    )

    // If the chosen text matches no entry's displayText, FIVE is used instead.
    DropdownSetting(
        label = "Assist Levels",
        currentValue = bafangPrefs.assistLevels.displayText,
        expanded = expandedDropdown == "assist_levels",
        onExpandedChange = { expandedDropdown = if (it) "assist_levels" else null },
        options = BafangSettings.AssistLevels.entries.map { it.displayText },
        onOptionSelected = {
            onSettingsChanged(
                bafangPrefs.copy(
                    assistLevels = BafangSettings.AssistLevels.entries.find { levels ->
                        levels.displayText == it
                    } ?: BafangSettings.AssistLevels.FIVE
                )
            )
        }
    )

    // Choosing a variant other than BBS_FW hides the range dropdown below but leaves
    // rangeFieldContent as it was in the copied settings.
    DropdownSetting(
        label = "Controller Firmware",
        currentValue = bafangPrefs.firmwareVariant.displayText,
        expanded = expandedDropdown == "firmware",
        onExpandedChange = { expandedDropdown = if (it) "firmware" else null },
        options = BafangSettings.FirmwareVariant.entries.map { it.displayText },
        onOptionSelected = {
            onSettingsChanged(
                bafangPrefs.copy(
                    firmwareVariant = BafangSettings.FirmwareVariant.entries.find { variant ->
                        variant.displayText == it
                    } ?: BafangSettings.FirmwareVariant.BBS_FW
                )
            )
        }
    )

    // Conditionally show BBS-only settings
    if (bafangPrefs.firmwareVariant == BafangSettings.FirmwareVariant.BBS_FW) {
        // An unmatched selection falls back to NONE.
        DropdownSetting(
            label = "Range Field Shows",
            currentValue = bafangPrefs.rangeFieldContent.displayText,
            expanded = expandedDropdown == "range_field",
            onExpandedChange = { expandedDropdown = if (it) "range_field" else null },
            options = BafangSettings.RangeFieldContent.entries.map { it.displayText },
            onOptionSelected = {
                onSettingsChanged(
                    bafangPrefs.copy(
                        rangeFieldContent = BafangSettings.RangeFieldContent.entries.find { content ->
                            content.displayText == it
                        } ?: BafangSettings.RangeFieldContent.NONE
                    )
                )
            }
        )

    }

    // Ends the section with 8 dp of space above and below the divider.
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
}

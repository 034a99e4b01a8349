/*
 * Shows a modal dialog where the user picks a widget type to add, with the types grouped under
 * collapsible category headers. The given types are grouped by category, categories and the types
 * inside each are sorted by display label, and one state value records which category is open, so
 * opening one closes any other. Tapping a type's button reports it through onAddWidget, while
 * Cancel or an outside dismissal calls onDismiss. The dialog does not call onDismiss after a pick,
 * so closing it then is up to the caller.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.sybevo.bafflingvision.widgets.WidgetCategory
import com.sybevo.bafflingvision.widgets.WidgetType

@Composable
fun AddWidgetDialog(
    availableWidgetTypes: List<WidgetType>,
    onDismiss: () -> Unit,
    onAddWidget: (WidgetType) -> Unit,
) {
    // Grouping is redone only when a different list is passed in; a category with no types gets no
    // key in the map.
    val widgetsByCategory = remember(availableWidgetTypes) {
        availableWidgetTypes.groupBy { it.category }
    }

    // Holds at most one category, and null means every section is collapsed.
    var expandedCategory by remember {
        mutableStateOf<WidgetCategory?>(null)
    }

    // Categories are listed alphabetically by their display label.
    val sortedCategories = WidgetCategory.entries.sortedWith(
        remember {
            // Only the comparator is remembered; the list of entries is sorted again on each
            // recomposition, using the natural compareTo order of displayLabel.
            Comparator<WidgetCategory> { first, second ->
                first.displayLabel.compareTo(second.displayLabel)
            }
        }
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Add Widget") },
        text = {
            LazyColumn {
                // An empty list shows this single message instead of any category headers.
                if (availableWidgetTypes.isEmpty()) {
                    item {
                        Text("There are no spectrum widgets available yet.")
                    }
                } else {
                    // Every WidgetCategory entry gets a header, even one with no available types;
                    // expanding it shows an empty section because orEmpty yields an empty list.
                    sortedCategories
                        .forEach { category ->
                            val widgetsInCategory = widgetsByCategory[category].orEmpty()
                                .sortedBy { it.displayLabel }

                            // The header and its buttons share one lazy item, so they are laid out
                            // together and the buttons expand directly under their header.
                            item {
                                // Example of the toggle: with "A" open, tapping "B" sets the state
                                // to B, and A collapses on the next composition because its
                                // isExpanded becomes false.
                                val isExpanded = expandedCategory == category

                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The whole row toggles the same way as the icon
                                            // button, so either surface opens or closes the
                                            // section.
                                            expandedCategory = if (isExpanded) null else category
                                        },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = category.displayLabel,
                                        style = MaterialTheme.typography.titleMedium,
                                    )

                                    // The weighted spacer takes the leftover width, pushing the
                                    // arrow to the row's end.
                                    Spacer(Modifier.weight(1f))

                                    IconButton(
                                        onClick = {
                                            expandedCategory = if (isExpanded) null else category
                                        },
                                    ) {
                                        // The arrow and its content description switch together,
                                        // so the spoken label always matches the action a tap
                                        // would take.
                                        Icon(
                                            imageVector = if (isExpanded) {
                                                Icons.Filled.KeyboardArrowUp
                                            } else {
                                                Icons.Filled.KeyboardArrowDown
                                            },
                                            contentDescription = if (isExpanded) {
                                                "Collapse"
                                            } else {
                                                "Expand"
                                            },
                                        )
                                    }
                                }

                                // The buttons slide in and out instead of appearing instantly when
                                // the open category changes.
                                AnimatedVisibility(visible = isExpanded) {
                                    Column {
                                        // One button per type, sorted by label; each button passes
                                        // its own type to onAddWidget.
                                        widgetsInCategory.forEach { widgetType ->
                                            OutlinedButton(
                                                onClick = { onAddWidget(widgetType) },
                                                modifier = Modifier.fillMaxWidth(),
                                            ) {
                                                // The full width and start alignment keep labels
                                                // left-aligned inside the full-width buttons instead
                                                // of centered.
                                                Text(
                                                    text = widgetType.displayLabel,
                                                    modifier = Modifier.fillMaxWidth(),
                                                    textAlign = TextAlign.Start,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        },
    )
}

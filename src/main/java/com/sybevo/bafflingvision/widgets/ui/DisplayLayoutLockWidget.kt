/*
 * Draws a lock toggle that fills its given area. The composable holds no state: the caller's
 * locked flag picks the closed or open padlock and its tint, and a tap sends the flipped value to
 * onLockChange, which must store it and recompose.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Test tag on the button so UI tests can find and click the toggle.
 */
const val LAYOUT_LOCK_TAG = "layout-lock"

@Composable
fun DisplayLayoutLockWidget(
    locked: Boolean,
    onLockChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The button fills the whole box, so the entire widget area can be tapped. A tap while
        // locked sends false and does not change the icon until the caller passes the new flag
        // back.
        IconButton(
            onClick = { onLockChange(!locked) },
            modifier = Modifier.fillMaxSize().testTag(LAYOUT_LOCK_TAG),
        ) {
            Icon(
                imageVector = if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                contentDescription = if (locked) "Layout locked" else "Layout unlocked",
                modifier = Modifier.fillMaxSize().padding(4.dp),
                tint = if (locked) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Holds fixed composable lambdas for the layout selection screen's icons, dialog titles, dialog
 * texts and button and menu labels; each is created once as a stored value, so every read returns
 * the same lambda instance.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the layout selection screen.
 */
internal object LayoutSelectionLabels {
    /**
     * The content description is the text accessibility services announce for this icon-only back
     * control.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, while titles, icons
     * and menu labels here use a plain lambda type.
     */
    internal val restoreLabel: @Composable RowScope.() -> Unit = {
        Text("Restore")
    }

    /**
     * The error color is read from MaterialTheme when the lambda composes, so it follows whichever
     * color scheme is active at that point.
     */
    internal val removeSelectedLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val exportIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.FileUpload, contentDescription = "Export layout")
    }

    internal val importIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.FileDownload, contentDescription = "Import layout")
    }

    /**
     * This title pairs with lastDashboardText below, which lists the ways to add another dashboard
     * before this one can be removed.
     */
    internal val lastDashboardTitle: @Composable () -> Unit = {
        Text("Can't remove the last dashboard")
    }

    internal val lastDashboardText: @Composable () -> Unit = {
        Text("At least one dashboard must exist. Create, duplicate or import another dashboard first, then you can remove this one.")
    }

    internal val lastDashboardOkLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val archiveTitle: @Composable () -> Unit = {
        Text("Remove layout?")
    }

    /**
     * This has the same text and color as removeSelectedLabel but is kept as its own value.
     */
    internal val archiveConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val archiveCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val permanentDeleteTitle: @Composable () -> Unit = {
        Text("Permanently delete?")
    }

    /**
     * This repeats the red Remove label rather than a Delete wording, even though the title asks
     * about permanent deletion.
     */
    internal val permanentDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val permanentDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val dashboardModeLabel: @Composable RowScope.() -> Unit = {
        Text("Dashboard mode")
    }

    internal val editModeLabel: @Composable RowScope.() -> Unit = {
        Text("Edit mode")
    }

    /**
     * This emits no UI, so passing it where a composable slot is required leaves that slot visibly
     * empty.
     */
    internal val noConfirmButton: @Composable () -> Unit = {
    }

    internal val modeCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val editMenuLabel: @Composable () -> Unit = {
        Text("Edit")
    }

    internal val renameMenuLabel: @Composable () -> Unit = {
        Text("Rename")
    }

    internal val duplicateMenuLabel: @Composable () -> Unit = {
        Text("Duplicate")
    }

    /**
     * This is typed as a plain lambda, not RowScope, unlike the other red Remove labels, so it
     * fits a slot without a row receiver.
     */
    internal val removeMenuLabel: @Composable () -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val renameSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val renameTitle: @Composable () -> Unit = {
        Text("Rename layout")
    }

    /**
     * Because it is a plain lambda, this Name label fits a text field's label parameter;
     * createNameLabel below is an identical separate value.
     */
    internal val renameNameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    internal val createConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    internal val createCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val createNameLabel: @Composable () -> Unit = {
        Text("Name")
    }
}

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
internal object `ComposableSingletons$LayoutSelectionScreenKt` {
    /**
     * None of these lambdas captures any state, so each is a single shared instance; content that
     * depends on screen state cannot be kept here.
     */
    internal val `lambda$_905380534`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver matches Material3 button content slots, so these labels can be passed
     * straight to TextButton or Button.
     */
    internal val `lambda$1766526647`: @Composable RowScope.() -> Unit = {
        Text("Restore")
    }

    /**
     * The error color is read from the nearest MaterialTheme during composition, so it follows the
     * active color scheme; every Remove label uses it so destructive actions look alike.
     */
    internal val `lambda$1876625966`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_664028031`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.FileUpload, contentDescription = "Export layout")
    }

    internal val `lambda$_1590201864`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.FileDownload, contentDescription = "Import layout")
    }

    internal val `lambda$142701021`: @Composable () -> Unit = {
        Text("Can't remove the last dashboard")
    }

    /**
     * This text tells the user that at least one dashboard must remain; if that rule changes, the
     * wording has to change with it.
     */
    internal val `lambda$220822110`: @Composable () -> Unit = {
        Text("At least one dashboard must exist. Create, duplicate or import another dashboard first, then you can remove this one.")
    }

    internal val `lambda$_1619555882`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$1772885236`: @Composable () -> Unit = {
        Text("Remove layout?")
    }

    internal val `lambda$1628034861`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_1982971729`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1310697593`: @Composable () -> Unit = {
        Text("Permanently delete?")
    }

    internal val `lambda$439961504`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_33274146`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1518017616`: @Composable RowScope.() -> Unit = {
        Text("Dashboard mode")
    }

    internal val `lambda$_618972679`: @Composable RowScope.() -> Unit = {
        Text("Edit mode")
    }

    /**
     * Emits no UI, so whatever slot receives it stays empty.
     */
    internal val `lambda$_484423608`: @Composable () -> Unit = {
    }

    internal val `lambda$_456375895`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1344313298`: @Composable () -> Unit = {
        Text("Edit")
    }

    internal val `lambda$_938553079`: @Composable () -> Unit = {
        Text("Rename")
    }

    internal val `lambda$533725514`: @Composable () -> Unit = {
        Text("Duplicate")
    }

    internal val `lambda$2006004107`: @Composable () -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_1093043355`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val `lambda$1878744995`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1425489342`: @Composable () -> Unit = {
        Text("Rename layout")
    }

    internal val `lambda$_338867325`: @Composable () -> Unit = {
        Text("Name")
    }

    internal val `lambda$_817304820`: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    internal val `lambda$_1428573878`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1399962922`: @Composable () -> Unit = {
        Text("Name")
    }
}

package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

/**
 * The Home menu: every destination but Home. A top-level route replaces whatever stands above Home
 * on the back stack; the others are pushed on it, so back returns to Home.
 */
@Composable
fun AppMenuDrawer(
    showMenu: Boolean,
    onMenuChange: (Boolean) -> Unit,
    paddingValues: PaddingValues,
    navController: NavController,
) {
    Box(modifier = Modifier.padding(top = paddingValues.calculateTopPadding())) {
        DropdownMenu(expanded = showMenu, onDismissRequest = { onMenuChange(false) }) {
            AppScreens.entries.filter { it != AppScreens.Home }.forEach { screen ->
                DropdownMenuItem(
                    text = { Text(screen.title) },
                    onClick = {
                        onMenuChange(false)
                        navController.navigate(screen.route) {
                            if (screen in TOP_LEVEL_ROUTES) {
                                popUpTo(AppScreens.Home.route)
                                launchSingleTop = true
                            }
                        }
                    },
                )
            }
        }
    }
}

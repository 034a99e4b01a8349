/*
 * Shows the About page: a top bar titled from AppScreens.About whose back arrow pops the
 * navigation back stack, and a centred column with the launcher image, the app name from string
 * resources, the installed version name and a one-line description.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sybevo.bafflingvision.R

/** The app's name and version, with a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(navController: NavController) {
    val context = LocalContext.current
    // The version is read from the package manager for this app's own package on every
    // recomposition, since nothing remembers it; flags 0 asks for no extra package data.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppScreens.About.title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The arrow pops the current back stack entry, returning to whatever
                        // destination sits beneath About.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it and the app name below carries the meaning.
            Image(
                painter = painterResource(R.drawable.ic_launcher_sheep_foreground),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
            )
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            // The version name sits straight in a string template, so whatever versionName holds
            // is shown after the word Version.
            Text("Version $version")
            Text("A bike display for e-bike motor controllers over USB or Bluetooth LE.")
        }
    }
}

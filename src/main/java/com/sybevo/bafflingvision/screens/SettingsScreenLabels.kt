/*
 * Keeps fixed Material3 composable lambdas for settings labels and icons as object properties, so
 * each is created once and reused.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable content shared by the settings screen.
internal object SettingsScreenLabels {
  /**
   * The RowScope receiver matches a Material3 Button content slot, so this is passed straight as
   * button content.
   */
  internal val changeButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
            text = "Change",
        )
      }

  internal val backIcon: @Composable () -> Unit =
      @Composable {
        // The content description lets screen readers announce the arrow icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
      }

  internal val versionLabel: @Composable () -> Unit =
      @Composable {
        Text(
            text = "V",
        )
      }

  /**
   * Same RowScope receiver as changeButtonLabel, for a button's content.
   */
  internal val forgetMonitorLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
            text = "Forget heart-rate monitor",
        )
      }
}

/*
 * Draws the navigation widget and its settings controls from the current UI state. Render picks
 * one of four outcomes: the maneuver view when navigation state is present, an empty spacer when
 * the widget hides while idle, or a centered hint that depends on notification access. The
 * maneuver view is built by the top-level NavManeuverContent, which shows an icon and distance row
 * plus optional instruction and ETA lines. The settings switches never change the widget
 * themselves; each hands a modified copy to the caller.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.turnbyturn.NavigationState
import com.sybevo.bafflingvision.turnbyturn.NotificationAccess
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.NavigationWidget

/** Turn-by-turn maneuver content with optional instruction text and ETA.
 *  Idle / no-access states render a short hint. */
object NavigationWidgetRenderer : WidgetRenderer<NavigationWidget> {

    @Composable
    override fun Render(
        widget: NavigationWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        val nav = auxiliaryUiState.navigation
        when {
            // Order matters: active navigation wins over every idle case, and hideWhenIdle is
            // tested before the access check, so a hidden widget stays empty even when access is
            // missing.
            nav != null -> Navigating(nav, widget)
            widget.hideWhenIdle -> Spacer(Modifier.fillMaxSize())
            // Reached only when not navigating and not hidden, so the access lookup runs only in
            // the idle, visible case.
            !NotificationAccess.isGranted(LocalContext.current) ->
                IdleCaption("Notification access needed — tap Grant in Settings → Google Maps directions")
            else -> IdleCaption("Start navigation in Google Maps")
        }
    }

    @Composable
    private fun Navigating(nav: NavigationState, widget: NavigationWidget) {
        // Only the two display flags are forwarded; hideWhenIdle has no effect once navigation
        // state exists.
        NavManeuverContent(state = nav, showInstruction = widget.showInstruction, showEta = widget.showEta)
    }

    @Composable
    private fun IdleCaption(text: String) {
        // The padded, centered column keeps the hint text clear of the widget edges and in the
        // middle of whatever size the widget is given.
        Column(Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }

    @Composable
    override fun RenderSettings(widget: NavigationWidget, onWidgetChange: (NavigationWidget) -> Unit) {
        // Each toggle passes a copy with a single field changed, and checked is read from the
        // incoming widget, so a switch only appears to move once the caller stores the copy and
        // recomposes.
        ToggleRow("Show instruction", widget.showInstruction) { onWidgetChange(widget.copy(showInstruction = it)) }
        ToggleRow("Show ETA", widget.showEta) { onWidgetChange(widget.copy(showEta = it)) }
        ToggleRow("Hide when not navigating", widget.hideWhenIdle) { onWidgetChange(widget.copy(hideWhenIdle = it)) }
    }

    @Composable
    private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes up the free width, which pushes the switch to the row's end.
            Text(label, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

/**
 * Text sizes step between 12 and 64 sp to fit the space available; declared once at file level so
 * every composition reuses the same setting.
 */
private val glanceableTextSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = 64.sp)

/**
 * Maneuver icon + distance row, optional instruction and ETA.
 */
@Composable
fun NavManeuverContent(
    state: NavigationState,
    showInstruction: Boolean,
    showEta: Boolean,
    modifier: Modifier = Modifier.fillMaxSize().padding(4.dp),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer sits inside the let block, so the distance text starts flush left when
            // there is no icon.
            state.maneuverIcon?.let { icon ->
                Image(
                    bitmap = icon.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(modifier = Modifier.size(8.dp))
            }
            // With wrapping off and a single line, autosize shrinks the font rather than breaking
            // the distance onto two lines.
            Text(
                text = state.distanceText,
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
                autoSize = glanceableTextSize,
                softWrap = false,
                maxLines = 1,
            )
        }
        // Blank instruction text is skipped even when the flag is on, so no empty line takes up
        // space.
        if (showInstruction && state.maneuverText.isNotBlank()) {
            Text(
                text = state.maneuverText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // Copying etaText to a local lets the null check narrow its type for the Text call below.
        val eta = state.etaText
        if (showEta && eta != null && eta.isNotBlank()) {
            Text(
                text = eta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

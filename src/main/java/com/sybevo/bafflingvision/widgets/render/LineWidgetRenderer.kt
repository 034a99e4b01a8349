/*
 * Renders a line widget and its settings panel. Render rotates a full-size canvas by the widget's
 * angle and draws a centred horizontal stroke, ignoring the motor and auxiliary state.
 * RenderSettings reports each colour edit as a copy of the widget through onWidgetChange.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.ColorSettingRow
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.LineWidget

/** Draws a horizontal line, rotated with the widget, with optional background and adjustable colours. */
object LineWidgetRenderer : WidgetRenderer<LineWidget> {

    @Composable
    override fun Render(
        widget: LineWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The stored colour is narrowed to a packed ARGB Int for Compose's Color constructor.
        val fg = Color(widget.foregroundColor.toInt())
        // A null background stays null, so no fill rectangle is drawn.
        val bg = widget.backgroundColor?.let { Color(it.toInt()) }
        val modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { rotationZ = widget.rotationDegrees }

        Canvas(modifier) {
            bg?.let { drawRect(it) }
            // The stroke width is converted with the canvas density, so 4dp becomes 8px at density
            // 2.
            val strokeWidthPx = 4.dp.toPx()
            // The line runs edge to edge at half height, so a 200x50 canvas draws from (0,25) to
            // (200,25).
            drawLine(
                color = fg,
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = strokeWidthPx
            )
        }
    }

    @Composable
    override fun RenderSettings(
        widget: LineWidget,
        onWidgetChange: (LineWidget) -> Unit
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The foreground cannot be cleared, so a null pick is dropped without notifying.
            ColorSettingRow(
                label = "Foreground colour",
                value = widget.foregroundColor,
                onValueChange = { newVal ->
                    if (newVal != null) onWidgetChange(widget.copy(foregroundColor = newVal))
                }
            )
            // A null pick is passed on and removes the background fill.
            ColorSettingRow(
                label = "Background colour",
                value = widget.backgroundColor,
                onValueChange = { newVal -> onWidgetChange(widget.copy(backgroundColor = newVal)) },
                noneLabel = "No fill"
            )
        }
    }
}

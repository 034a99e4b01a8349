/*
 * Draws a box widget as a rectangle filling the whole canvas and supplies its settings panel.
 * Render converts the widget's stored colours to Compose colours, fills the area with the
 * background when one is set, then strokes a 4 dp outline in the foreground colour. RenderSettings
 * edits those two colours through colour rows and passes a copied widget back on each change. The
 * motor state, the auxiliary state and the widgetable functions are not read here.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.ColorSettingRow
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.BoxWidget

object BoxWidgetRenderer : WidgetRenderer<BoxWidget> {

    @Composable
    override fun Render(
        widget: BoxWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // toInt() turns the stored value into the Int that the Color constructor reads as a packed
        // ARGB colour.
        val foreground = Color(widget.foregroundColor.toInt())
        val background = widget.backgroundColor?.let { Color(it.toInt()) }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The fill is drawn first so the outline lands on top of it; a null background draws
            // nothing under the outline.
            background?.let { drawRect(color = it) }
            drawRect(color = foreground, style = Stroke(width = 4.dp.toPx()))
        }
    }

    @Composable
    override fun RenderSettings(
        widget: BoxWidget,
        onWidgetChange: (BoxWidget) -> Unit
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ColorSettingRow(
                label = "Foreground colour",
                value = widget.foregroundColor,
                onValueChange = { colour ->
                    // A non-nullable colour setting can't be cleared.
                    if (colour != null) onWidgetChange(widget.copy(foregroundColor = colour))
                }
            )
            // Unlike the foreground row, this one passes a null colour through, so clearing it
            // removes the fill in Render.
            ColorSettingRow(
                label = "Background colour",
                value = widget.backgroundColor,
                onValueChange = { colour ->
                    onWidgetChange(widget.copy(backgroundColor = colour))
                },
                noneLabel = "No fill"
            )
        }
    }
}

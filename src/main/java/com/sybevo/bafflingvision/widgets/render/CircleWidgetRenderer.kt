/*
 * Draws a circle widget and its settings panel. Render turns the stored colour values into Compose
 * colours and rotates the whole canvas by the widget's rotationDegrees. It then draws an optional
 * filled disc, a stroked ring and a line from the centre to the top. The rotation turns that line,
 * so it shows which way the circle faces. RenderSettings offers two colour rows, and each change
 * is reported as a copy of the widget.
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.ColorSettingRow
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.CircleWidget

object CircleWidgetRenderer : WidgetRenderer<CircleWidget> {
    @Composable
    override fun Render(
        widget: CircleWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // The stored colour is read as a packed ARGB integer through Color(Int).
        val foreground = Color(widget.foregroundColor.toInt())
        // A null background stays null, so the fill step below is skipped and only the ring is
        // drawn.
        val background = widget.backgroundColor?.toInt()?.let { Color(it) }
        // The graphicsLayer rotation applies after drawing, so the code below can always draw as
        // if the circle were upright.
        val canvasModifier = Modifier
            .fillMaxSize()
            .graphicsLayer(rotationZ = widget.rotationDegrees)
        Canvas(modifier = canvasModifier) {
            val borderSize = 4.dp
            // Half the stroke is taken off so the ring stays inside the canvas: on a 100x80 px
            // canvas with 4dp = 8 px, the radius is 40 - 4 = 36.
            val radius = ((size.minDimension) / 2) - (borderSize.toPx() / 2)
            val centerX = size.width / 2
            val centerY = size.height / 2
            val center = Offset(centerX, centerY)
            // The fill is drawn before the ring so the ring covers the fill's edge.
            if (background != null) {
                drawCircle(color = background, radius = radius, center = center)
            }
            drawCircle(
                color = foreground,
                radius = radius,
                center = center,
                style = Stroke(width = borderSize.toPx())
            )

            // Line from the centre to the top edge shows the rotation
            val lineEnd = Offset(centerX, centerY - radius)
            // The line ends on the ring's top, so after rotation it points rotationDegrees away
            // from straight up.
            drawLine(
                color = foreground,
                start = center,
                end = lineEnd,
                strokeWidth = borderSize.toPx()
            )
        }
    }

    @Composable
    override fun RenderSettings(widget: CircleWidget, onWidgetChange: (CircleWidget) -> Unit) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The foreground colour cannot be cleared: a null from the picker is ignored.
            ColorSettingRow(
                label = "Foreground colour",
                value = widget.foregroundColor,
                onValueChange = { if (it != null) onWidgetChange(widget.copy(foregroundColor = it)) }
            )
            // Null is passed through here, which clears the background and leads Render to skip
            // the fill.
            ColorSettingRow(
                label = "Background colour",
                value = widget.backgroundColor,
                onValueChange = { onWidgetChange(widget.copy(backgroundColor = it)) },
                noneLabel = "No fill"
            )
        }
    }
}

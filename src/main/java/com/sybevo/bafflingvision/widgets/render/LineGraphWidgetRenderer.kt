/*
 * Draws a dashboard graph widget and edits its settings. Render picks the sample series for the
 * widget's type from the motor or auxiliary UI state, plus a scale top taken from the motor state
 * or from the widget's maxValue. State-of-charge graphs branch off to a private stepped canvas
 * drawing on a fixed 0–100 scale, and every other type goes to LineGraph with a zero floor. The
 * previews render that stepped drawing.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.DigitsOnlyField
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.LineGraphWidget
import com.sybevo.bafflingvision.widgets.ui.LineGraph

object LineGraphWidgetRenderer : WidgetRenderer<LineGraphWidget> {
    @Composable
    override fun Render(
        widget: LineGraphWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        // Speed and watts graphs scale to maxima carried in the motor state, so the settings value
        // has no effect on them; every other type uses the widget's maxValue, converted to Double.
        val maxValue = when(widget.widgetType) {
            WidgetType.SPEED_GRAPH -> motorUiState.maxSpeed
            WidgetType.WATTS_GRAPH -> motorUiState.maxWatts
            else -> widget.maxValue.toDouble()
        }
        // Types with no series here fall back to a single zero point.
        val graph = when(widget.widgetType) {
            WidgetType.SPEED_GRAPH -> motorUiState.speedGraph
            WidgetType.WATTS_GRAPH -> motorUiState.wattsGraph
            WidgetType.AMPS_GRAPH -> motorUiState.ampsGraph
            WidgetType.TORQUE_GRAPH -> motorUiState.torqueGraph
            WidgetType.VOLTAGE_GRAPH -> motorUiState.voltageGraph
            WidgetType.STATE_OF_CHARGE_GRAPH -> motorUiState.socGraph
            WidgetType.TEMPERATURE_GRAPH -> motorUiState.temperatureGraph
            WidgetType.HEART_RATE_GRAPH -> auxiliaryUiState.heartRate.graph
            else -> listOf(GraphPoint(0, 0))
        }

        // State of charge is a percentage, so it gets the stepped 0–100 graph.
        if (widget.widgetType == WidgetType.STATE_OF_CHARGE_GRAPH) {
            SteppedPercentGraph(graph)
            // Returning here keeps LineGraph from also drawing, so maxValue goes unused for this
            // type.
            return
        }
        LineGraph(
            graph,
            minValue = 0.0,
            maxValue = maxValue,
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * A stepped, filled graph on a fixed 0–100 scale, for values that are percentages.
     */
    @Composable
    private fun SteppedPercentGraph(points: List<GraphPoint>) {
        // Colours are read from the theme here because the Canvas draw lambda is not a composable
        // context.
        val fillColour = MaterialTheme.colorScheme.surfaceVariant.copy(0.35f)
        val outlineColour = MaterialTheme.colorScheme.onSurface.copy(0.85f)
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
        ) {
            // Points are spread evenly by index, not by timestamp; in the 160×110 dp previews the
            // padding leaves 144 dp, so ten points sit 144 / 9 = 16 dp apart.
            val xStep = drawContext.size.width / (points.size - 1)
            // One percent is a hundredth of the height, so with 94 dp of drawable height a value
            // of 50 lands 47 dp above the bottom.
            val yStep = drawContext.size.height / 100
            val topPadding = 0.dp.toPx()

            // y is flipped because the canvas origin is at the top, so 0 maps to the bottom edge
            // and 100 to the top.
            points.mapIndexed { index, graphPoint ->
                index * xStep to drawContext.size.height - (graphPoint.value.toFloat() * yStep + topPadding)
            }.let { points ->
                val shape = Path()
                // The fill outline starts on the bottom edge under the first point and rises to
                // it, so the filled area reaches down to the baseline.
                shape.moveTo(points.first().first, drawContext.size.height - 0.dp.toPx())
                shape.lineTo(points.first().first, points.first().second)
                // Each value is held flat until the midpoint between neighbours, where the level
                // jumps; with 16 dp spacing the jump falls 8 dp after each point.
                val step = (drawContext.size.width / (points.size - 1).toFloat()) / 2

                // Since point.first + step equals next.first - step, the two lineTo calls make a
                // horizontal run and then a vertical jump at the midpoint.
                for (i in points.indices) {
                    val point = points[i]
                    if (i < points.size - 1) {
                        val next = points[i + 1]
                        shape.lineTo(point.first + step, point.second)
                        shape.lineTo(next.first - step, next.second)
                    } else {
                        shape.lineTo(point.first, point.second)
                    }
                }
                // Dropping to the bottom under the last point lets the fill close the region along
                // the baseline.
                shape.lineTo(points.last().first, drawContext.size.height - 0.dp.toPx())

                drawPath(shape, fillColour)

                // The outline is stroked separately per neighbour pair, after the fill so it stays
                // on top, and it leaves out the fill's vertical and baseline edges.
                for (i in points.indices) {
                    val point = points[i]
                    if (i < points.size - 1) {
                        val next = points[i + 1]
                        val segmentPath = Path()
                        segmentPath.moveTo(point.first, point.second)
                        segmentPath.lineTo(point.first + step, point.second)
                        segmentPath.lineTo(next.first - step, next.second)
                        segmentPath.lineTo(next.first, next.second)
                        drawPath(
                            segmentPath,
                            outlineColour,
                            1.dp.toPx(),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        )
                    }
                }
            }
        }
    }

    @Composable
    override fun RenderSettings(
        widget: LineGraphWidget,
        onWidgetChange: (LineGraphWidget) -> Unit
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max Value", modifier = Modifier.weight(1f))
            // Only positive entries reach onWidgetChange; zero or negative input leaves the stored
            // widget unchanged.
            DigitsOnlyField(
                value = widget.maxValue,
                onValueChange = {
                    if (it > 0) {
                        onWidgetChange(widget.copy(maxValue = it))
                    }
                },
                resetKey = widget.id
            )
        }
    }
}

/**
 * Ten state-of-charge samples at zero, one second apart, put the outline on the bottom edge and
 * give the fill no height.
 */
@Composable @Preview(
    widthDp = 160,
    heightDp = 110,
    showBackground = false,
    backgroundColor = 0xFF000000
)
private fun LineGraphWidgetRendererZerosPreview() {
    BafflingVisionTheme(true) {
        Box(modifier = Modifier.size(160.dp, 110.dp)) {
            LineGraphWidgetRenderer.Render(
                widget = LineGraphWidget(
                    widgetType = WidgetType.STATE_OF_CHARGE_GRAPH, maxValue = 100,
                ),
                motorUiState = MotorUiState(socGraph = List(10) { index -> GraphPoint(index * 1000L, 0) }),
                auxiliaryUiState = AuxiliaryUiState(),
                widgetableFunctions = WidgetableFunctions(),
            )
        }
    }
}

/**
 * Varying percentages exercise the step jumps in both directions.
 */
@Composable @Preview(
    widthDp = 160,
    heightDp = 110,
    showBackground = false,
    backgroundColor = 0xFF000000
)
private fun LineGraphWidgetRendererVaryingPreview() {
    val powerPoints = listOf(10,40,25,70,55,90,60,30,80,45)
            .mapIndexed { index, value -> GraphPoint(index * 1000L, value) }
    BafflingVisionTheme(true) {
        Box(modifier = Modifier.size(160.dp, 110.dp)) {
            LineGraphWidgetRenderer.Render(
                widget = LineGraphWidget(
                    widgetType = WidgetType.STATE_OF_CHARGE_GRAPH, maxValue = 100,
                ),
                motorUiState = MotorUiState(socGraph = powerPoints),
                auxiliaryUiState = AuxiliaryUiState(),
                widgetableFunctions = WidgetableFunctions(),
            )
        }
    }
}

/**
 * Samples at 100 put the outline on the top edge: y = height − 100 × (height / 100) = 0.
 */
@Composable @Preview(
    widthDp = 160,
    heightDp = 110,
    showBackground = false,
    backgroundColor = 0xFF000000
)
private fun LineGraphWidgetRenderer100PCTPreview() {
    val powerPoints = listOf(100,100,100,100,100,100,100,100,100,100)
        .mapIndexed { index, value -> GraphPoint(index * 1000L, value) }
    BafflingVisionTheme(true) {
        Box(modifier = Modifier.size(160.dp, 110.dp)) {
            LineGraphWidgetRenderer.Render(
                widget = LineGraphWidget(
                    widgetType = WidgetType.STATE_OF_CHARGE_GRAPH, maxValue = 100,
                ),
                motorUiState = MotorUiState(socGraph = powerPoints),
                auxiliaryUiState = AuxiliaryUiState(),
                widgetableFunctions = WidgetableFunctions(),
            )
        }
    }
}

package com.sybevo.bafflingvision.widgets.render

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.ui.components.DigitsOnlyField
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
        // Speed and watts graphs scale to the live maxima in motorUiState. The user-set maxValue
        // only bounds the other graph types, so editing it changes nothing for those two.
        val maxValue = when(widget.widgetType) {
            WidgetType.SPEED_GRAPH -> motorUiState.maxSpeed
            WidgetType.WATTS_GRAPH -> motorUiState.maxWatts
            else -> widget.maxValue.toDouble()
        }
        // Any other widget type falls back to a single point at (0, 0) rather than an empty list.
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

        LineGraph(
            graph,
            minY = 0.0,
            maxValue,
            modifier = Modifier.fillMaxSize()
        )
    }

    @Composable
    override fun RenderSettings(
        widget: LineGraphWidget,
        onWidgetChange: (LineGraphWidget) -> Unit
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max Value", modifier = Modifier.weight(1f))
            DigitsOnlyField(
                value = widget.maxValue,
                onValueChange = {
                    if (it > 0) {
                        onWidgetChange(widget.copy(maxValue = it))
                    }
                },
                id = widget.id
            )
        }
    }
}

/*
 * Shows a text widget's stored text and edits it in settings; the motor state, auxiliary state and
 * widget functions go unused.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.TextWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayTextWidget

object TextWidgetRenderer : WidgetRenderer<TextWidget> {
    @Composable
    override fun Render(
        widget: TextWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions,
    ) {
        DisplayTextWidget(widget.text)
    }

    @Composable
    override fun RenderSettings(widget: TextWidget, onWidgetChange: (TextWidget) -> Unit) {
        // Each edit sends a copy carrying the new text, but the field reads widget.text, so typing
        // appears only once the caller stores that copy and recomposes.
        OutlinedTextField(value = widget.text,
            onValueChange = { onWidgetChange(widget.copy(text = it)) },
            label = { Text(text = "Text") })
    }

}

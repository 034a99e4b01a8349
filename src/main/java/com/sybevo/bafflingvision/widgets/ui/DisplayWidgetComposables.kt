/*
 * Reusable Compose pieces for a ride display: plain and numeric text, assist-level buttons and
 * readout, an error icon, a speed readout with an optional unit label, and a battery view. Most
 * text widgets take their sizing from getVariableTextSize and their decimal layout from
 * getDecFormat. Each call site keeps its own remembered instance of these, so the objects survive
 * recomposition. The nullable variants show a placeholder in the same seven-segment font, and the
 * speed widget converts the value before formatting it. Each preview wraps its widget in
 * BafflingVisionTheme.
 */
package com.sybevo.bafflingvision.widgets.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.ui.theme.displayGrey
import com.sybevo.bafflingvision.ui.theme.displayRed
import com.sybevo.bafflingvision.ui.theme.dseg7FontFamily
import com.sybevo.bafflingvision.ui.theme.pressStart2pFontFamily
import com.sybevo.bafflingvision.util.kmToMiles

import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Step-based auto-sizing tries sizes up to 250 sp and shrinks the text to fit its bounds. With a 0
 * sp floor, text is never held at a size that overflows.
 */
fun getVariableTextSize() = TextAutoSize.StepBased(minFontSize = 0.sp, maxFontSize = 250.sp)

/**
 * The "00.0" pattern pads to at least two integer digits and keeps exactly one fraction digit.
 * With HALF_UP, 7.25 becomes "07.3" and 3.14 becomes "03.1".
 */
fun getDecFormat() = DecimalFormat("00.0").apply {
    roundingMode = RoundingMode.HALF_UP
}

@Composable
fun DisplayTextWidget(text: String) {
    // remember keeps one auto-size object per call site across recompositions instead of building
    // a new one on every frame.
    val autoSize = remember { getVariableTextSize() }

    Text(text,
        color = MaterialTheme.colorScheme.onSurface,
        autoSize = autoSize,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Preview(showBackground = true)
@Composable
fun DisplayTextWidgetPreview() {
    BafflingVisionTheme {
        DisplayTextWidget("Pedal assist")
    }
}

@Composable
fun DisplayAssistUpWidget(onClick: () -> Unit) {
    val autoSize = remember { getVariableTextSize() }

    Button(onClick = onClick, modifier = Modifier.fillMaxSize()) {
        Text("+", autoSize = autoSize)
    }
}

@Composable
fun DisplayErrorWidget(hasError: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // weight(1f) stretches the icon over the column's full height. The stateDescription gives
        // accessibility services "error" or "ok", because the contentDescription reads "Error" in
        // both states and only the tint shows the difference.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = "Error",
            modifier = Modifier
                .weight(1f)
                .semantics { stateDescription = if (hasError) "error" else "ok" },
            tint = if (hasError) displayRed else displayGrey
        )
    }
}

@Composable
fun DisplayAssistDownWidget(onClick: () -> Unit) {
    val autoSize = remember { getVariableTextSize() }

    Button(onClick = onClick, modifier = Modifier.fillMaxSize()) {
        Text("-", autoSize = autoSize)
    }
}

@Composable
fun DisplayAssistLevelWidget(assistLevel: Int) {
    val autoSize = remember { getVariableTextSize() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .border(2.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The assist level is shown as a bare integer with no padding, centred inside the rounded
        // outline.
        Text(
            assistLevel.toString(),
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = autoSize,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}

// Number Display

@Composable
fun DisplayNumberWidget(number: Double) {
    // The formatter is created once per call site. The formatted string below is recomputed only
    // when number changes.
    val format = remember { getDecFormat() }
    val formatted = remember(number) { format.format(number) }
    val autoSize = remember { getVariableTextSize() }

    Text(formatted,
        color = MaterialTheme.colorScheme.onSurface,
        autoSize = autoSize,
        fontFamily = dseg7FontFamily,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Preview(showBackground = true)
@Composable
fun DisplayNumberWidgetPreview() {
    BafflingVisionTheme {
        // A negative value shows that the sign is kept in front of the padded digits, giving
        // "-11.0".
        DisplayNumberWidget(-11.0)
    }
}

@Composable
fun DisplayOptionalNumberWidget(number: Double?, placeholder: String = "--.-") {
    // A null value shows the placeholder in the same font and style as a real number, so the
    // layout keeps its look until data arrives. A non-null value goes through the normal formatted
    // path.
    if (number == null) {
        val autoSize = remember { getVariableTextSize() }

        Text(text = placeholder,
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = autoSize,
            fontFamily = dseg7FontFamily,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        DisplayNumberWidget(number)
    }
}

@Preview(showBackground = true)
@Composable
fun DisplayOptionalNumberWidgetPlaceholderPreview() {
    BafflingVisionTheme {
        // With the default placeholder this preview shows "--.-", which matches the width of the
        // "00.0" pattern.
        DisplayOptionalNumberWidget(null)
    }
}

@Composable
fun DisplayOptionalIntegerWidget(number: Int?, placeholder: String = "---") {
    val autoSize = remember { getVariableTextSize() }

    // A null value shows the placeholder "---". Any other value is printed unpadded, so 42 shows
    // as "42".
    Text(
        text = number?.let { "$it" } ?: placeholder,
        color = MaterialTheme.colorScheme.onSurface,
        autoSize = autoSize,
        fontFamily = dseg7FontFamily,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Preview(showBackground = true)
@Composable
fun DisplayOptionalIntegerWidgetPreview() {
    BafflingVisionTheme {
        DisplayOptionalIntegerWidget(42)
    }
}
@Composable
fun DisplayNumberWithLabel(number: Double, label: String) {
    // Both Texts are emitted without a layout of their own. The caller's parent decides how they
    // sit: stacked in a Column, side by side in a Row.
    Text(label)
    DisplayNumberWidget(number)
}

@Preview(showBackground = true)
@Composable
fun DisplayNumberWithLabelPreview() {
    BafflingVisionTheme {
        DisplayNumberWithLabel(-9.0, "Delta")
    }
}

@Composable
fun DisplaySpeedTextWidget(speed: Double, unit: DisplayUnit, showUnits: Boolean = false) {
    val format = remember { getDecFormat() }
    // Every unit other than METRIC goes through kmToMiles; METRIC leaves the value as it is. The
    // remembered string below is keyed on the converted value, so switching units with an
    // unchanged speed still reformats.
    val displaySpeed = if (unit != DisplayUnit.METRIC) kmToMiles(speed) else speed
    val formatted = remember(displaySpeed) { format.format(displaySpeed) }
    val autoSize = remember { getVariableTextSize() }

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // When units are shown, the number takes 0.8 of the row and leaves the rest for the label.
        // Without units it fills the whole row.
        Text(formatted,
            modifier = Modifier.weight(if (showUnits) 0.8f else 1f),
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = autoSize,
            fontFamily = dseg7FontFamily,
            style = MaterialTheme.typography.displayLarge
        )

        if (showUnits) {
            // Remaining share of the row next to the speed text
            Box(modifier = Modifier.weight(1f - 0.8f), contentAlignment = Alignment.TopStart) {
                DisplayUnitChoice(unit)
            }
        }
    }
}

@Preview(showBackground = true, device = "id:pixel_6_pro", widthDp = 100)
@Composable
fun DisplaySpeedTextWidgetMetricPreview() {
    BafflingVisionTheme(darkTheme = true) {
        DisplaySpeedTextWidget(11.3, DisplayUnit.METRIC, showUnits = true)
    }
}

@Preview(showBackground = true, device = "id:pixel_6_pro", widthDp = 100)
@Composable
fun DisplaySpeedTextWidgetImperialPreview() {
    BafflingVisionTheme {
        DisplaySpeedTextWidget(11.3, DisplayUnit.IMPERIAL, showUnits = true)
    }
}

@Composable
fun DisplayUnitChoice(unit: DisplayUnit) {
    val autoSize = remember { getVariableTextSize() }

    // The unit label comes straight from the enum's label, drawn in the pixel font instead of the
    // seven-segment one.
    Text(unit.label,
        color = MaterialTheme.colorScheme.onSurface,
        autoSize = autoSize,
        fontFamily = pressStart2pFontFamily,
        style = MaterialTheme.typography.displayLarge
    )
}

@Preview(showBackground = true)
@Composable
fun DisplayUnitChoicePreview() {
    BafflingVisionTheme(darkTheme = true) {
        DisplayUnitChoice(DisplayUnit.METRIC)
    }
}

@Preview(showBackground = true)
@Composable
fun DisplayUnitChoiceLightPreview() {
    BafflingVisionTheme(darkTheme = false) {
        DisplayUnitChoice(DisplayUnit.IMPERIAL)
    }
}

@Composable
fun DisplayBatteryWidget(batteryLevel: Int = 100, showGraph: Boolean = true) {

    // showGraph picks between BatteryIndicator and a plain number. The defaults, 100 and true,
    // give a full graphical gauge.
    if (showGraph) {
        BatteryIndicator(batteryLevel)
    } else {
        // The text form shows only the digits with no percent sign, so 87 shows as "87".
        DisplayTextWidget("$batteryLevel")
    }
}

@Preview(showBackground = true, widthDp = 80)
@Composable
fun DisplayBatteryWidgetWithGraphPreview() {
    BafflingVisionTheme {
        DisplayBatteryWidget()
    }
}

@Preview(showBackground = true, widthDp = 80)
@Composable
fun DisplayBatteryWidgetAsTextPreview() {
    BafflingVisionTheme {
        DisplayBatteryWidget(87, showGraph = false)
    }
}

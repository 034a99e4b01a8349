package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType

/**
 * Text field for a whole number of at most [maxDigits] digits. Anything typed other than 0-9 is
 * dropped. Every edit that leaves a number reports it through [onValueChange]; an empty field
 * reports nothing, so the field can be cleared while typing a new number.
 *
 * The text starts from [value] and starts again from it when [resetKey] changes. A new [value]
 * from outside (a setting that loads, a config read from the controller) replaces the text unless
 * the text already reads as that number.
 */
@Composable
fun DigitsOnlyField(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    resetKey: Any? = null,
    maxDigits: Int = 9,
    contentDescription: String? = null,
) {
    var text by remember(resetKey) { mutableStateOf(value.toString()) }
    LaunchedEffect(value) {
        if (text.toIntOrNull() != value) text = value.toString()
    }
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            val digits = input.filter { it in '0'..'9' }.take(maxDigits)
            text = digits
            digits.toIntOrNull()?.let(onValueChange)
        },
        modifier = if (contentDescription != null) {
            modifier.semantics { this.contentDescription = contentDescription }
        } else {
            modifier
        },
        label = label?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/*
 * Shows a blocking error card for a motor fault whenever a fault code is supplied, and composes
 * nothing when the code is null. The card stacks a fixed ERROR heading, the code in hexadecimal,
 * and an optional description looked up in MotorFaultCatalog for the given motor type. A full-size
 * box swallows taps so the controls beneath cannot be used while a fault is shown. Two previews
 * render it for a Bafang motor.
 */
package com.sybevo.bafflingvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sybevo.bafflingvision.motor.MotorFaultCatalog
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme

@Composable
fun MotorErrorOverlay(
    faultCode: Int?,
    motorType: MotorType
) {
    // A null code composes nothing, so callers dismiss the overlay by passing null rather than by
    // removing the call.
    if (faultCode != null) {
        // The lookup can yield null, and the null check further down then leaves out the
        // description line instead of showing an empty one.
        val message = MotorFaultCatalog.describe(motorType, faultCode)
        // remember keeps one handler across recompositions, and with the constant Unit key the
        // gesture loop is not restarted; the empty tap callback means taps are consumed but
        // trigger nothing.
        val hideClicks: PointerInputEventHandler = remember { PointerInputEventHandler { detectTapGestures {} } }
        // Draw an opaque, full-screen overlay that consumes touches so
        // interaction underneath is blocked. No semi-transparent scrim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit, hideClicks),
            contentAlignment = Alignment.Center
        ) {
            // Error message box (opaque white background)
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .fillMaxHeight(0.7f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "ERROR",
                    color = Color.Red,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                // %02X pads to at least two uppercase hex digits, so 35 shows as 0x23 and 5 as
                // 0x05, while values above 255 simply print more digits.
                Text(
                    text = "0x%02X".format(faultCode),
                    color = Color.Red,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                // The catalog text is shown upper-cased to match the heading and code above it.
                if (message != null) {
                    Text(
                        text = message.uppercase(),
                        color = Color.Red,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Previews the overlay with code 0x23 for a Bafang motor.
 */
@Preview(name = "Fault 0x23", showBackground = true)
@Composable
fun MotorErrorOverlayPreview() {
    BafflingVisionTheme {
        MotorErrorOverlay(
            faultCode = 0x23,
            motorType = MotorType.BAFANG
        )
    }
}
/**
 * Renders 0x00; the description line appears only if the catalog returns text for that code.
 */
@Preview(name = "Fault 0x00", showBackground = true)
@Composable
fun MotorErrorOverlayUnknownCodePreview() {
    BafflingVisionTheme {
        MotorErrorOverlay(
            faultCode = 0x00,
            motorType = MotorType.BAFANG
        )
    }
}

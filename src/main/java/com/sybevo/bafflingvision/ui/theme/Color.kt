package com.sybevo.bafflingvision.ui.theme

import androidx.compose.ui.graphics.Color

/** Lit segments of the dashboard gauges. */
val displayGreen = Color(0xFF00C853)

/** Unlit gauge segments, tick marks and inactive indicators. */
val displayGrey = Color(0xFF7A7A7A)

/** Fault indicators. */
val displayRed = Color(0xFFE53935)

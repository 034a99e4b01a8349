package com.sybevo.bafflingvision.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.sybevo.bafflingvision.R

/** Seven-segment style face for the numeric readouts (res/font/dseg7). */
val dseg7FontFamily = FontFamily(Font(R.font.dseg7))

/** Pixel style face for the unit labels (res/font/press_start_2p). */
val pressStart2pFontFamily = FontFamily(Font(R.font.press_start_2p))

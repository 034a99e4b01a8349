package com.sybevo.bafflingvision.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF7FD8A0),
    onPrimary = Color(0xFF00391E),
    primaryContainer = Color(0xFF00522D),
    onPrimaryContainer = Color(0xFF9BF5BB),
    secondary = Color(0xFFB5CCB9),
    tertiary = Color(0xFFA2CEDB),
    background = Color(0xFF101411),
    surface = Color(0xFF101411),
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF006D3D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9BF5BB),
    onPrimaryContainer = Color(0xFF00210F),
    secondary = Color(0xFF4F6354),
    tertiary = Color(0xFF3A6470),
    background = Color(0xFFF6FBF4),
    surface = Color(0xFFF6FBF4),
)

/**
 * App theme: the dark scheme when [darkTheme] is true, else the light one. The app resolves the
 * Theme setting (light, dark, follow system) before calling this; the default follows the system.
 */
@Composable
fun BafflingVisionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content,
    )
}

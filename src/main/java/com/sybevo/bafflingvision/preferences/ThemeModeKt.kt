@file:JvmName("ThemeModeKt")

package com.sybevo.bafflingvision.preferences

val ThemeMode.displayName: String
    get() =
        when (this) {
            ThemeMode.LIGHT -> "Light"
            ThemeMode.DARK -> "Dark"
            ThemeMode.AUTO -> "Auto"
        }

/**
 * Returns the effective dark-mode state from a [ThemeMode] and the system's preference.
 */
fun ThemeMode.resolveDark(isSystemDark: Boolean): Boolean = when (this) {
    ThemeMode.LIGHT -> false
    ThemeMode.DARK  -> true
    // Only AUTO reads the system flag, while LIGHT and DARK ignore it.
    ThemeMode.AUTO  -> isSystemDark
}

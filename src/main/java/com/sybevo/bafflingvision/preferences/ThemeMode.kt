package com.sybevo.bafflingvision.preferences

/** User's preferred colour theme. [AUTO] follows the system dark-mode setting. */
enum class ThemeMode { LIGHT, DARK, AUTO }

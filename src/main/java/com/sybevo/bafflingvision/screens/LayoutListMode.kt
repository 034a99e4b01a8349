package com.sybevo.bafflingvision.screens

/**
 * The active or the archived layouts, as the layout selection screen lists them.
 */
internal enum class LayoutListMode { Active, Archived }

package com.sybevo.bafflingvision.screens

/**
 * Private, so only code in this file can use these values.
 */
private enum class LayoutListMode { Active, Archived }

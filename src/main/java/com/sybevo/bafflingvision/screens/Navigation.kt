/*
 * Fixed, ordered list of top-level routes: Home first, then Settings.
 */
package com.sybevo.bafflingvision.screens

val TOP_LEVEL_ROUTES: List<AppScreens> = listOf(AppScreens.Home, AppScreens.Settings)

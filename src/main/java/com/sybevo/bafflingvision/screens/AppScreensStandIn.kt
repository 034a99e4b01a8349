package com.sybevo.bafflingvision.screens

/**
 * Stand-in for the app's routes, which the lead writes with BaseNavigationWrapper (screens/Navigation.kt):
 * only so the layout selection screen and its tests compile on their own branch. Delete this file
 * when AppScreens lands.
 */
enum class AppScreens(val route: String) {
    Home("home"),
    DashboardEditor("dashboard_editor"),
    LayoutSelection("layout_selection"),
    Settings("settings"),
    About("about"),
}

package com.sybevo.bafflingvision.screens

/**
 * The navigation destinations; [route] is the NavHost route and [title] the label the menu shows.
 */
enum class AppScreens(val route: String, val title: String) {
    Home("home", "Dashboard"),
    DashboardEditor("dashboard_editor", "Edit dashboard"),
    LayoutSelection("layout_selection", "Layouts"),
    Settings("settings", "Settings"),
    About("about", "About"),
}

package com.sybevo.bafflingvision.widgets

import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.NavigationWidget

/**
 * Whether a widget is live-adjustable.
 * Only navigation widgets qualify, and only while navigating or when they are not hidden when idle.
 */
fun DashboardWidget.isLiveAdjustable(navigating: Boolean): Boolean =
   this is NavigationWidget && (navigating || !hideWhenIdle)

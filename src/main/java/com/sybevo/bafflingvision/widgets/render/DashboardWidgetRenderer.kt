/*
 * Maps each dashboard widget model class to the renderer object that draws it, and resolves that
 * renderer for a given widget during composition. A caller passes a widget instance to
 * getWidgetRenderer, which looks up the widget's runtime class in the private table. It returns
 * the matching renderer typed to the widget's own type, so the caller can invoke Render with that
 * same widget.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable

import com.sybevo.bafflingvision.widgets.model.AssistDownWidget
import com.sybevo.bafflingvision.widgets.model.AssistLevelWidget
import com.sybevo.bafflingvision.widgets.model.AssistUpWidget
import com.sybevo.bafflingvision.widgets.model.BarGraphWidget
import com.sybevo.bafflingvision.widgets.model.BatteryWidget
import com.sybevo.bafflingvision.widgets.model.BoxWidget
import com.sybevo.bafflingvision.widgets.model.CircleWidget
import com.sybevo.bafflingvision.widgets.model.CircularSpeedAndWattsWidget
import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import com.sybevo.bafflingvision.widgets.model.ErrorWidget
import com.sybevo.bafflingvision.widgets.model.HeartRateWidget
import com.sybevo.bafflingvision.widgets.model.LayoutLockWidget
import com.sybevo.bafflingvision.widgets.model.LineGraphWidget
import com.sybevo.bafflingvision.widgets.model.LineWidget
import com.sybevo.bafflingvision.widgets.model.LiteMapWidget
import com.sybevo.bafflingvision.widgets.model.MapWidget
import com.sybevo.bafflingvision.widgets.model.NavigationWidget
import com.sybevo.bafflingvision.widgets.model.OtherWidget
import com.sybevo.bafflingvision.widgets.model.RideModeWidget
import com.sybevo.bafflingvision.widgets.model.RideRecordingWidget
import com.sybevo.bafflingvision.widgets.model.SpeedBarGraphWidget
import com.sybevo.bafflingvision.widgets.model.SpeedWidget
import com.sybevo.bafflingvision.widgets.model.SpeedometerCircleWidget
import com.sybevo.bafflingvision.widgets.model.TextWidget
import com.sybevo.bafflingvision.widgets.model.WalkModeWidget

import kotlin.reflect.KClass

/**
 * Keys are exact runtime classes, so a widget whose class is a subclass of a key, or a type not
 * listed here, finds no entry. A new widget type needs a line here, otherwise rendering it throws.
 */
private val widgetRenderers: Map<KClass<out DashboardWidget>, WidgetRenderer<*>> =
    mapOf(
        AssistDownWidget::class to AssistDownWidgetRenderer,
        AssistUpWidget::class to AssistUpWidgetRenderer,
        AssistLevelWidget::class to AssistLevelWidgetRenderer,
        BarGraphWidget::class to BarGraphWidgetRenderer,
        BatteryWidget::class to BatteryWidgetRenderer,
        BoxWidget::class to BoxWidgetRenderer,
        CircleWidget::class to CircleWidgetRenderer,
        CircularSpeedAndWattsWidget::class to CircularSpeedAndWattsWidgetRenderer,
        SpeedometerCircleWidget::class to SpeedometerCircleWidgetRenderer,
        ErrorWidget::class to ErrorWidgetRenderer,
        HeartRateWidget::class to HeartRateWidgetRenderer,
        LayoutLockWidget::class to LayoutLockWidgetRenderer,
        LineGraphWidget::class to LineGraphWidgetRenderer,
        LineWidget::class to LineWidgetRenderer,
        LiteMapWidget::class to LiteMapWidgetRenderer,
        MapWidget::class to MapWidgetRenderer,
        NavigationWidget::class to NavigationWidgetRenderer,
        OtherWidget::class to OtherWidgetRenderer,
        SpeedBarGraphWidget::class to SpeedBarGraphWidgetRenderer,
        SpeedWidget::class to SpeedWidgetRenderer,
        TextWidget::class to TextWidgetRenderer,
        WalkModeWidget::class to WalkModeWidgetRenderer,
        RideModeWidget::class to RideModeWidgetRenderer,
        RideRecordingWidget::class to RideRecordingWidgetRenderer
    )

@Composable
/**
 * Returns a widget renderer for the given dashboard widget instance.
 */
fun <T : DashboardWidget> getWidgetRenderer(widget: T): WidgetRenderer<T> {
    // The cast cannot check the type argument at runtime, so it only confirms the value is a
    // WidgetRenderer; the pairing of each class with its own renderer in the table is what makes T
    // match. A null lookup falls through to error, which throws IllegalStateException naming the
    // class, e.g. "No renderer found for widget type: SpeedWidget" if SpeedWidget were dropped
    // from the table.
    @Suppress("UNCHECKED_CAST")
    val renderer = widgetRenderers[widget::class] as? WidgetRenderer<T>
        ?: error("No renderer found for widget type: ${widget::class.simpleName}")

    return renderer
}

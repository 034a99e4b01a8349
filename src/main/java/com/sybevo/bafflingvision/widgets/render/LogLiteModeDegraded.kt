/*
 * Logs at info level when a widget renders in lite mode for lack of a full map surface. Owning a
 * surface logs nothing.
 */
package com.sybevo.bafflingvision.widgets.render

import android.util.Log
import com.sybevo.bafflingvision.widgets.model.MapWidget

internal suspend fun logLiteModeDegraded(
    ownsFull: Boolean,
    widget: MapWidget,
) {
    if (!ownsFull) {
        Log.i(
            "MapWidgetRenderer",
            "Map widget ${widget.id} degraded to lite mode: another interactive map owns the surface.",
        )
    }
}

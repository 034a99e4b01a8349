/*
 * Saves the active layout after waiting two frames, either with no thumbnail or with one rendered
 * from the widgets layer and the background settings. If rendering throws, the failure is logged
 * and the layout is still saved, with a null thumbnail.
 */
package com.sybevo.bafflingvision.screens

import android.util.Log
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.sybevo.bafflingvision.layouts.DashboardLayout
import com.sybevo.bafflingvision.ui.layout.renderLayoutThumbnail
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import java.io.File

internal class ThumbnailSaver(
    private val captureThumbnail: Boolean,
    private val widgetsViewModel: EditableDashboardViewModel,
    private val thumbnailLayer: GraphicsLayer,
    private val thumbnailBackgroundColor: Color,
    private val backgroundImageFile: File?,
    private val googleMapBackground: Boolean,
    private val hasWidgets: Boolean,
    private val activeLayout: DashboardLayout?,
) {
    suspend fun save() {
        // Give two frames to settle before capturing the thumbnail.
        withFrameNanos {}
        withFrameNanos {}
        // With capture turned off, nothing is rendered and the layout is saved with a null
        // thumbnail.
        if (!captureThumbnail) {
            widgetsViewModel.saveLayout(null)
            return
        }
        val thumbnail = runCatching {
            // The widgets layer is passed only when there are widgets; otherwise the renderer gets
            // null for it.
            renderLayoutThumbnail(
                widgetsLayer = thumbnailLayer.takeIf { hasWidgets },
                backgroundColor = thumbnailBackgroundColor,
                backgroundImageFile = backgroundImageFile,
                googleMapBackground = googleMapBackground,
            )
        }.onFailure {
            Log.w(
                "DashboardEditorScreen",
                "Thumbnail capture failed for layout ${activeLayout?.id}; saving without a new thumbnail",
                it,
            )
        }.getOrNull()
        widgetsViewModel.saveLayout(thumbnail)
    }
}

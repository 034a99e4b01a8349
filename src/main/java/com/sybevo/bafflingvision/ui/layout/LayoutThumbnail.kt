/*
 * Renders a layout preview as PNG bytes by stacking layers onto one ARGB bitmap: a solid fill, an
 * optional drawn map sketch, an optional center-cropped photo at reduced opacity, and then the
 * captured widget layer stretched over the whole frame. The widget capture sets the thumbnail's
 * aspect ratio. Without a capture the height falls back to 9/16 of the width. The sketch helper
 * shares the caller's Paint and changes its color, style and stroke, so the photo step sets and
 * restores alpha itself.
 */
package com.sybevo.bafflingvision.ui.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.sybevo.bafflingvision.gmaps.mapSketchBlockSize
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Suspends because capturing a Compose GraphicsLayer into an ImageBitmap is a suspend call.
 */
suspend fun renderLayoutThumbnail(
    widgetsLayer: GraphicsLayer?,
    backgroundColor: androidx.compose.ui.graphics.Color,
    backgroundImageFile: File?,
    googleMapBackground: Boolean = false,
    targetWidth: Int = 480,
): ByteArray {
    // A null or zero-sized layer gives no capture, so the default ratio is used and no widgets are
    // drawn.
    val captured = widgetsLayer
        ?.takeIf {
            val size = it.size
            size.width > 0 && size.height > 0
        }
        ?.toImageBitmap()
        ?.asAndroidBitmap()
    // A 1080x1920 capture gives a ratio of about 1.78, so at width 480 the height is 853. With no
    // capture the height is 480 × 0.5625 = 270.
    val aspectRatio = captured?.let { it.height.toFloat() / it.width } ?: (9f / 16f)
    // The floor of 1 stops a very wide capture from producing a zero-height bitmap.
    val targetHeight = (targetWidth * aspectRatio).toInt().coerceAtLeast(1)

    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    // Layers: fill, then map sketch, then optional photo, then widgets.
    canvas.drawColor(backgroundColor.toArgb())

    if (googleMapBackground) {
        drawMapPlaceholderSketch(canvas, targetWidth, targetHeight, paint)
    }

    if (backgroundImageFile != null && backgroundImageFile.exists()) {
        val image = BitmapFactory.decodeFile(backgroundImageFile.path)
        if (image != null) {
            // Center-crop the image to the thumbnail's aspect ratio.
            val scale = max(
                targetWidth.toFloat() / image.width,
                targetHeight.toFloat() / image.height,
            )
            val sampleWidth = (targetWidth / scale).toInt().coerceIn(1, image.width)
            val sampleHeight = (targetHeight / scale).toInt().coerceIn(1, image.height)
            val sampleLeft = (image.width - sampleWidth) / 2
            val sampleTop = (image.height - sampleHeight) / 2
            // Draws the photo at about 70% opacity over the fill and sketch. Alpha goes back to
            // 255 afterwards so the widget layer is drawn opaque.
            paint.alpha = 178
            canvas.drawBitmap(
                image,
                Rect(sampleLeft, sampleTop, sampleLeft + sampleWidth, sampleTop + sampleHeight),
                Rect(0, 0, targetWidth, targetHeight),
                paint,
            )
            paint.alpha = 255
            // The decoded image is only needed for this one draw.
            image.recycle()
        }
    }

    if (captured != null) {
        // A null source rect draws the whole capture. Because the target height was taken from its
        // ratio, the scaling stays close to uniform.
        canvas.drawBitmap(captured, null, Rect(0, 0, targetWidth, targetHeight), paint)
    }

    val output = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect. The bitmap can be recycled once its
    // bytes are in the stream.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    bitmap.recycle()
    return output.toByteArray()
}

private fun drawMapPlaceholderSketch(
    canvas: Canvas,
    width: Int,
    height: Int,
    paint: Paint,
) {
    val base = 0xFFE8E4D9.toInt()
    val parkGreen = 0xFFC5D9A4.toInt()
    val water = 0xFFA8C8D8.toInt()
    val gridLine = 0xFFFAFAFA.toInt()
    val roadLine = 0xFFF0E6C8.toInt()
    val pinBlue = 0xFF4285F4.toInt()

    paint.style = Paint.Style.FILL
    paint.color = base
    // Alpha must be set after the color, because setting the color also replaces the alpha. At 216
    // the caller's fill shows through slightly.
    paint.alpha = 216
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    paint.alpha = 255

    val shortEdge = min(width, height).toFloat()
    val blockSize = mapSketchBlockSize(width.toFloat(), height.toFloat())
    val blockRadius = blockSize * 0.1f

    // Each call sets the paint color, and that resets the alpha to the color's own opaque value.
    fun drawRoundedBlock(left: Float, top: Float, blockW: Float, blockH: Float, color: Int, radius: Float) {
        paint.color = color
        canvas.drawRoundRect(
            left,
            top,
            left + blockW,
            top + blockH,
            radius,
            radius,
            paint,
        )
    }

    drawRoundedBlock(
        left = width * 0.08f,
        top = height * 0.12f,
        blockW = blockSize * 1.5f,
        blockH = blockSize * 1.1f,
        color = parkGreen,
        radius = blockRadius,
    )
    drawRoundedBlock(
        left = width * 0.62f,
        top = height * 0.62f,
        blockW = blockSize * 1.6f,
        blockH = blockSize * 1.4f,
        color = parkGreen,
        radius = blockRadius,
    )
    drawRoundedBlock(
        left = width * 0.72f,
        top = height * 0.08f,
        blockW = blockSize * 1.2f,
        blockH = blockSize * 0.9f,
        color = water,
        radius = blockSize * 0.2f,
    )

    // The clamps keep grid lines and roads readable on small thumbnails and thin on large ones.
    val strokeWidth = (blockSize * 0.06f).coerceIn(1.5f, 3f)
    val roadWidth = (blockSize * 0.14f).coerceIn(3f, 7f)
    paint.strokeWidth = strokeWidth
    paint.color = gridLine
    var gridX = blockSize
    // Grid lines start one block in from the edge and stop before the far edge, so no line sits on
    // the border.
    while (gridX < width) {
        canvas.drawLine(gridX, 0f, gridX, height.toFloat(), paint)
        gridX += blockSize
    }
    var gridY = blockSize
    while (gridY < height) {
        canvas.drawLine(0f, gridY, width.toFloat(), gridY, paint)
        gridY += blockSize
    }

    paint.strokeWidth = roadWidth
    paint.color = roadLine
    // The road ends sit at slightly different offsets, so both roads are drawn slanted.
    canvas.drawLine(0f, height * 0.42f, width.toFloat(), height * 0.48f, paint)
    canvas.drawLine(width * 0.35f, 0f, width * 0.55f, height.toFloat(), paint)

    val centerX = width * 0.5f
    val centerY = height * 0.5f
    // For a 480x270 frame, 270 × 0.06 = 16.2, which is clamped to 14.
    val pinRadius = (shortEdge * 0.06f).coerceIn(6f, 14f)
    paint.style = Paint.Style.FILL
    paint.color = pinBlue
    canvas.drawCircle(centerX, centerY, pinRadius, paint)
    paint.color = Color.WHITE
    canvas.drawCircle(centerX, centerY, pinRadius * 0.35f, paint)
    paint.style = Paint.Style.FILL
}

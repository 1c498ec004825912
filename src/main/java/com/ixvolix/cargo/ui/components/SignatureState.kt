/*
 * Holds signature strokes as one observable list of points and renders them off-screen to a PNG
 * data URL. Strokes are drawn the same way as on the pad, so width and height should come from the
 * pad before toBitmap or toDataUrl runs.
 */
package com.ixvolix.cargo.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream

/** Mutable signature strokes with a PNG data-URL render. Null = pen-up gap between strokes. */
class SignatureState {
    val points = mutableStateListOf<Offset?>()
    /**
     * Default pixel size, used until the pad reports its real size.
     */
    var width by mutableIntStateOf(900)
    var height by mutableIntStateOf(260)

    fun clear() = points.clear()
    /**
     * Fewer than two real points cannot form a segment; for example, [p, null] counts as empty.
     */
    fun isEmpty(): Boolean = points.filterNotNull().size < 2

    fun toBitmap(): Bitmap {
        // Sizes are clamped to at least 1 because createBitmap rejects zero dimensions.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(AndroidColor.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.BLACK
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }
        var prev: Offset? = null
        for (p in points) {
            if (p == null) { prev = null; continue }
            if (prev != null) canvas.drawLine(prev.x, prev.y, p.x, p.y, paint)
            prev = p
        }
        return bmp
    }

    fun toDataUrl(): String {
        val bmp = toBitmap()
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 95 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 95, out)
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

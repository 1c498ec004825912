package com.ixvolix.cargo.print

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.oned.Code128Writer
import kotlin.math.floor

/**
 * Draws a Code 128 barcode filling the given box. Characters outside printable ASCII are left out,
 * and a value with nothing left draws nothing.
 */
object Code128BarcodeRenderer {
    fun draw(canvas: Canvas, value: String, left: Float, top: Float, width: Float, height: Float) {
        val text = value.filter { it.code in 32..126 }
        if (text.isEmpty() || width <= 0f || height <= 0f) return
        val modules = runCatching { Code128Writer().encode(text) }.getOrNull() ?: return
        // Whole-unit modules where they fit keep every bar the same width; the code is centred in the box.
        val exact = width / modules.size
        val module = if (exact >= 1f) floor(exact) else exact
        val start = left + (width - module * modules.size) / 2f
        val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL; isAntiAlias = false }
        var i = 0
        while (i < modules.size) {
            if (!modules[i]) { i++; continue }
            val from = i
            while (i < modules.size && modules[i]) i++
            canvas.drawRect(start + from * module, top, start + i * module, top + height, paint)
        }
    }
}

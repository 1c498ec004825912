/*
 * Replaces PdfDocument under Robolectric so PDF-producing code can run and its output can be
 * checked as text. All pages share one text buffer, so writeTo emits the lines of every page in
 * drawing order, one per line. pages keeps each PageInfo in the order its page was started.
 */
package com.ixvolix.cargo.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no PDF backend: pages draw on bitmaps, and writeTo writes the text lines drawn on the page. */
@Implements(PdfDocument::class)
class ShadowTextPdfDocument {
    /**
     * Holds every drawn line from all pages and is never cleared.
     */
    private val text = StringBuilder()
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    /** Skips the native document (and its close guard). */
    @Implementation protected fun __constructor__() = Unit

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(value: String, x: Float, y: Float, paint: Paint) {
                // Text whose baseline lies below the page height is still drawn but left out of
                // the output.
                if (y <= info.pageHeight) text.append(value).append('\n')
                super.drawText(value, x, y, paint)
            }
        }
        pages += info
        // Page's constructor is not public, so reflection builds one around the recording canvas.
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, info)
    }

    /**
     * Nothing to do here, because text is captured as it is drawn.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) = Unit
    /**
     * toByteArray encodes as UTF-8.
     */
    @Implementation fun writeTo(out: OutputStream) = out.write(text.toString().toByteArray())
    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages
    @Implementation fun close() = Unit
}

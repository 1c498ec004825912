/*
 * Prints each PDF page on the built-in printer as a bitmap scaled to the detected paper width,
 * after checking the file and the printer state. A final line feed carries the callback that
 * completes the awaited deferred. Any thrown error becomes a failed Result, and success returns
 * the paper spec.
 */
package com.ixvolix.cargo.print

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import java.io.File

internal suspend fun SunmiBuiltInPrinter.printPdfDocumentBlock(file: File): Result<BonReceiptRenderer.PaperSpec> = runCatching {
    require(file.isFile && file.length() > 0L) { "The PDF is missing or empty" }
    val service = awaitService()
    // A failed state query is treated as printer state 1.
    printerProblem(runCatching { service.updatePrinterState() }.getOrDefault(1))
        ?.let { problem -> throw IllegalStateException(problem) }
    val paperSpec = detectPaperSpec(service)

    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            require(renderer.pageCount > 0) { "The PDF has no pages" }
            service.setAlignment(1, null)

            repeat(renderer.pageCount) { pageIndex ->
                renderer.openPage(pageIndex).use { page ->
                    val width = paperSpec.printWidthPx
                    // Keeps the page aspect ratio, with a floor of 1 px: a 612x792 page at 384 px
                    // width gives 384*792/612 = 496 px.
                    val height = (width * page.height.toFloat() / page.width).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    try {
                        // A new ARGB bitmap starts transparent, so the page is drawn over white.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        service.printBitmap(bitmap, null)
                    } finally {
                        // The bitmap is recycled after each page, whether or not printing threw.
                        if (!bitmap.isRecycled) bitmap.recycle()
                    }
                }
                service.lineWrap(2, null)
            }

            // The final line feed carries the callback that signals the end of the job.
            val completion = CompletableDeferred<Unit>()
            service.lineWrap(4, PdfResultCallback(completion, this))
            // The timeout grows with page count: three pages allow 60,000 + 15,000 = 75,000 ms.
            withTimeout(60_000L + 5_000L * renderer.pageCount) {
                completion.await()
            }
        }
    }

    paperSpec
}

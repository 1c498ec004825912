/*
 * Renders a container's shipments and packages into a multi-page A4 PDF in the app cache, and
 * sends an existing PDF file to the Android print framework. render draws every page with one
 * shared Paint and a running y cursor. It starts a new page whenever the next block would cross
 * the bottom margin, then writes the file. print draws nothing itself: its adapter reports an
 * unknown page count at layout time and copies the given file's bytes to the print destination
 * when asked to write. The file passed to print must therefore already exist, typically from
 * render.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.ixvolix.cargo.core.ContainerWorkspace
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

object ContainerManifestPrinter {
    /**
     * Page size in PostScript points (1/72 inch), which is A4 portrait.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842

    fun print(context: Context, workspace: ContainerWorkspace, output: File) {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        manager.print(
            "AMB CARGO Manifest ${workspace.container.code}",
            object : PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes?,
                    cancellationSignal: CancellationSignal?,
                    callback: LayoutResultCallback,
                    extras: Bundle?
                ) {
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onLayoutCancelled()
                        return
                    }
                    // Passing true marks the content as changed, so the framework asks for a fresh
                    // write after each layout.
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder(output.name)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                            .build(),
                        true
                    )
                }

                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal?,
                    callback: WriteResultCallback
                ) {
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onWriteCancelled()
                        return
                    }
                    // The whole file is copied whatever page ranges were requested, which is why
                    // ALL_PAGES is reported as written.
                    try {
                        FileInputStream(output).use { input ->
                            FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
                        }
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (error: Exception) {
                        // Falls back to a fixed message because some exceptions carry no localized
                        // message.
                        callback.onWriteFailed(error.localizedMessage ?: "Manifest printing failed")
                    }
                }
            },
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build()
        )
    }

    fun render(context: Context, workspace: ContainerWorkspace): File {
        val container = workspace.container
        val directory = File(context.cacheDir, "documents").apply { mkdirs() }
        // Non-alphanumeric characters are stripped from the code, so "MSKU-123 4" becomes
        // CONTAINER_MANIFEST_MSKU1234.pdf. Codes that differ only in punctuation map to the same
        // file, and the later render overwrites the earlier one.
        val output = File(
            directory,
            "CONTAINER_MANIFEST_${container.code.filter { it.isLetterOrDigit() }}.pdf"
        )

        val pdf = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 40, 58)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        // The page counter, current page and y cursor are shared by newPage and the drawing loop
        // below.
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = 0f

        // Finishes any open page before starting the next one, draws the header band and column
        // titles, and resets y to the first row baseline at 186.
        fun newPage() {
            page?.let(pdf::finishPage)
            pageNumber += 1
            page = pdf.startPage(
                PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create()
            )
            val canvas = page!!.canvas
            canvas.drawColor(Color.WHITE)
            paint.color = Color.rgb(6, 55, 81)
            canvas.drawRect(0f, 0f, WIDTH.toFloat(), 92f, paint)

            paint.color = Color.WHITE
            paint.textSize = 22f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("AMB CARGO", 32f, 38f, paint)
            paint.textSize = 13f
            canvas.drawText("CONTAINER MANIFEST  •  ${container.code}", 32f, 65f, paint)

            // Leaves the paint in body colour, regular weight and 10pt size, which the first
            // package row relies on after a page break.
            paint.color = Color.rgb(20, 40, 58)
            paint.typeface = Typeface.DEFAULT
            paint.textSize = 10f
            canvas.drawText("Carrier: ${container.carrierType}  •  Status: ${container.status}", 32f, 115f, paint)
            canvas.drawText(
                "${workspace.shipments.size} shipments  •  ${workspace.packages.size} items  •  ${String.format(Locale.US, "%.2f", container.loadedCbm)} loaded CBM",
                32f,
                132f,
                paint
            )
            canvas.drawText("Package / barcode", 32f, 163f, paint)
            canvas.drawText("Description / Shipment", 220f, 163f, paint)
            canvas.drawText("CBM", 498f, 163f, paint)
            canvas.drawLine(32f, 170f, 563f, 170f, paint)
            y = 186f
        }

        // Keeps max-1 characters plus an ellipsis, so the result never exceeds max. For example, a
        // 35-character value with max 30 becomes 29 characters followed by "…".
        fun trimTo(value: String, max: Int): String =
            if (value.length <= max) value else value.take(max - 1) + "…"

        return try {
            newPage()
            workspace.shipments.forEach { shipment ->
                val packages = workspace.packages.filter { it.shipmentId == shipment.id }
                // Reserves 45pt for the heading plus one row above the 770pt limit (842 - 72).
                // With y = 730, the sum is 775, so a new page starts.
                if (y + 45f > HEIGHT - 72f) newPage()
                page!!.canvas.let { canvas ->
                    paint.textSize = 12f
                    paint.typeface = Typeface.DEFAULT_BOLD
                    canvas.drawText(trimTo(shipment.shipmentNo, 42), 32f, y, paint)
                }
                y += 20f
                paint.typeface = Typeface.DEFAULT
                packages.forEach { item ->
                    if (y + 35f > HEIGHT - 72f) newPage()
                    val canvas = page!!.canvas
                    paint.textSize = 10f
                    // Shows the barcode when the item code is blank.
                    canvas.drawText(trimTo(item.itemCode.ifBlank { item.barcode }, 30), 32f, y, paint)
                    canvas.drawText(trimTo(item.description.ifBlank { item.itemType }, 46), 220f, y, paint)
                    canvas.drawText(String.format(Locale.US, "%.3f", item.cbm), 498f, y, paint)
                    y += 14f
                    paint.textSize = 8f
                    paint.color = Color.DKGRAY
                    canvas.drawText(trimTo("${shipment.receiverName} • ${item.status} • Qty ${item.quantity}", 68), 32f, y, paint)
                    paint.color = Color.rgb(20, 40, 58)
                    y += 23f
                    // Draws the separator 8pt above the next row's baseline.
                    canvas.drawLine(32f, y - 8f, 563f, y - 8f, paint)
                }
            }
            // With no shipments, the message sits at the first row position on page 1.
            if (workspace.shipments.isEmpty()) {
                paint.textSize = 12f
                page!!.canvas.drawText("No shipments in this container.", 32f, y, paint)
            }
            // The last page must be finished before writeTo, or it is not included in the output.
            page?.let(pdf::finishPage)
            FileOutputStream(output).use(pdf::writeTo)
            output
        } finally {
            // Closing in finally releases the document even when drawing or writing throws. The
            // exception still reaches the caller.
            pdf.close()
        }
    }
}

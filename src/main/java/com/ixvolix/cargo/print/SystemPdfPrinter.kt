/*
 * Sends an existing PDF file to the Android print framework. print checks the file, picks A5 media
 * for receipts or A4 otherwise in colour, and hands a PdfAdapter to PrintManager. The adapter
 * reports an unknown page count at layout. On write it copies the file's bytes unchanged onto the
 * destination descriptor on its own thread, reporting cancellation, completion or failure through
 * the framework callbacks.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream

object SystemPdfPrinter {
    fun print(context: Context, title: String, file: File, receipt: Boolean = false) {
        // require throws IllegalArgumentException before any print job exists if the path is
        // absent, is a directory or holds zero bytes.
        require(file.isFile && file.length() > 0L) { "Document is missing or empty" }
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val mediaSize = if (receipt) PrintAttributes.MediaSize.ISO_A5 else PrintAttributes.MediaSize.ISO_A4
        val attributes = PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        manager.print(title, PdfAdapter(file), attributes)
    }

    private class PdfAdapter(private val file: File) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            if (cancellationSignal.isCanceled) {
                callback.onLayoutCancelled()
            } else {
                // The layout info is the same for every attribute set because the PDF is never
                // re-rendered for the chosen media; true marks the content as changed.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder(file.name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build(),
                    true,
                )
            }
        }

        override fun onWrite(
            pages: Array<android.print.PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback,
        ) {
            // The copy runs on a new thread so that file I/O stays off the thread that called
            // onWrite.
            Thread({
                try {
                    if (cancellationSignal.isCanceled) {
                        callback.onWriteCancelled()
                        return@Thread
                    }
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // Cancellation is checked again because it can be requested during the copy.
                    // The requested pages are ignored and every page is reported as written.
                    if (cancellationSignal.isCanceled) callback.onWriteCancelled()
                    else callback.onWriteFinished(arrayOf(android.print.PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback.onWriteFailed(e.message ?: "Failed to send PDF to print service")
                } finally {
                    // Runs on every path, including the early cancel return and failures; errors
                    // from closing are swallowed so they cannot override the callback already
                    // sent.
                    runCatching { destination.close() }
                }
            }, "AMB-SystemPrint").start()
        }
    }
}

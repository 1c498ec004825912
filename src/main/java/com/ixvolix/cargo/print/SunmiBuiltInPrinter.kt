/*
 * Prints receipts, item labels and PDF documents on a Sunmi built-in printer by turning each into
 * one bitmap sized to the detected paper width. Each print call runs on the IO dispatcher and gets
 * the printer through awaitService, which binds once and caches the service. It then rejects
 * non-printable states via printerProblem, picks a PaperSpec through detectPaperSpec, renders on
 * the Default dispatcher and sends alignment, bitmap and line feed. The cached service and the
 * binding callback are shared state that disconnect clears; the service's own disconnect notice
 * clears only the service.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SunmiBuiltInPrinter(context: Context) {
    /**
     * Only the application context is kept, so the printer object never holds an Activity; it is
     * used both for binding and for every string lookup.
     */
    internal val appContext = context.applicationContext

    @Volatile
    internal var service: SunmiPrinterService? = null

    /**
     * Kept only so disconnect can hand the same callback to unBindService; each new bind in
     * awaitService overwrites it.
     */
    @Volatile
    private var bindingCallback: InnerPrinterCallback? = null

    suspend fun paperSpec(): BonReceiptRenderer.PaperSpec = withContext(Dispatchers.IO) {
        detectPaperSpec(awaitService())
    }

    /**
     * Returns the PaperSpec actually used; every failure, including a printer state problem, a
     * width mismatch or the timeout, ends up in the Result instead of being thrown.
     */
    suspend fun printReceipt(data: BonReceiptRenderer.Data): Result<BonReceiptRenderer.PaperSpec> = withContext(Dispatchers.IO) {
        runCatching {
            val printer = awaitService()
            // An unreadable state is treated as "normal" so printing is still attempted.
            val state = runCatching { printer.updatePrinterState() }.getOrDefault(1)
            printerProblem(state)?.let { throw IllegalStateException(it) }
            val spec = detectPaperSpec(printer)
            val bitmap = withContext(Dispatchers.Default) { renderReceiptBitmap(appContext, data, spec) }
            try {
                // Fails before anything is sent to the printer if the rendered receipt is not
                // exactly the print width of the detected paper.
                require(bitmap.width == spec.printWidthPx) {
                    appContext.getString(R.string.bon_width_error, spec.printWidthPx, spec.paperMm)
                }
                // Completed once by whichever callback method fires first; later complete calls on
                // a finished CompletableDeferred return false and change nothing.
                val latch = CompletableDeferred<Unit>()
                val callback = object : InnerResultCallback() {
                    override fun onRunResult(isSuccess: Boolean) {
                        if (isSuccess) latch.complete(Unit) else latch.completeExceptionally(IllegalStateException(appContext.getString(R.string.sunmi_service_unavailable)))
                    }

                    override fun onReturnString(result: String?) = Unit
                    override fun onRaiseException(code: Int, msg: String?) {
                        latch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }

                    override fun onPrintResult(code: Int, msg: String?) {
                        if (code == 0) latch.complete(Unit) else latch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }
                }
                // Alignment and bitmap commands get null callbacks and only lineWrap reports back,
                // so the latch completing stands for the whole queued job.
                printer.setAlignment(1, null)
                printer.printBitmap(bitmap, null)
                printer.lineWrap(4, callback)
                withTimeout(TransactionPrinter.PRINT_ACCEPTANCE_TIMEOUT_MS) { latch.await() }
                spec
            } finally {
                // Runs on success and failure alike; the isRecycled check prevents a second
                // recycle.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    /**
     * Same sequence as printReceipt but with no width check, three line feeds and a fixed 60
     * second wait; packageIndex and totalPackages only pass through to the label renderer.
     */
    suspend fun printItemLabel(
        shipment: Shipment,
        item: ShipmentItem,
        packageIndex: Int = 1,
        totalPackages: Int = 1
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val printer = awaitService()
            val state = runCatching { printer.updatePrinterState() }.getOrDefault(1)
            printerProblem(state)?.let { throw IllegalStateException(it) }
            val spec = detectPaperSpec(printer)
            val bitmap = withContext(Dispatchers.Default) {
                renderItemLabelBitmap(appContext, spec, shipment, item, packageIndex, totalPackages)
            }
            try {
                val latch = CompletableDeferred<Unit>()
                val callback = object : InnerResultCallback() {
                    override fun onRunResult(isSuccess: Boolean) {
                        if (isSuccess) latch.complete(Unit)
                        else latch.completeExceptionally(IllegalStateException(appContext.getString(R.string.sunmi_service_unavailable)))
                    }

                    override fun onReturnString(result: String?) = Unit
                    override fun onRaiseException(code: Int, msg: String?) {
                        latch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }

                    override fun onPrintResult(code: Int, msg: String?) {
                        if (code == 0) latch.complete(Unit)
                        else latch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }
                }
                printer.setAlignment(1, null)
                printer.printBitmap(bitmap, null)
                printer.lineWrap(3, callback)
                // A printer that never answers fails the Result with a timeout after 60 seconds.
                withTimeout(60_000) { latch.await() }
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * A missing or empty file, or a PDF with no pages, fails inside renderPdfToPrinterBitmap and
     * so becomes a failed Result; the spec is returned only after the bitmap is recycled.
     */
    suspend fun printPdfDocument(file: File): Result<BonReceiptRenderer.PaperSpec> = withContext(Dispatchers.IO) {
        runCatching {
            val printer = awaitService()
            val state = runCatching { printer.updatePrinterState() }.getOrDefault(1)
            printerProblem(state)?.let { throw IllegalStateException(it) }
            val spec = detectPaperSpec(printer)
            val bitmap = withContext(Dispatchers.Default) { renderPdfToPrinterBitmap(file, spec) }
            try {
                val lineWrapLatch = CompletableDeferred<Unit>()
                val callback = object : InnerResultCallback() {
                    // Unlike the receipt and label jobs, a false onRunResult here reports the
                    // PDF-specific failure message.
                    override fun onRunResult(isSuccess: Boolean) {
                        if (isSuccess) lineWrapLatch.complete(Unit)
                        else lineWrapLatch.completeExceptionally(IllegalStateException(appContext.getString(R.string.pdf_print_failed)))
                    }

                    override fun onReturnString(result: String?) = Unit
                    override fun onRaiseException(code: Int, msg: String?) {
                        lineWrapLatch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }

                    override fun onPrintResult(code: Int, msg: String?) {
                        if (code == 0) lineWrapLatch.complete(Unit)
                        else lineWrapLatch.completeExceptionally(IllegalStateException(friendlyInnerPrinterError(appContext, code, msg)))
                    }
                }
                printer.setAlignment(1, null)
                printer.printBitmap(bitmap, null)
                printer.lineWrap(4, callback)
                withTimeout(60_000) { lineWrapLatch.await() }
            } finally {
                bitmap.recycle()
            }
            spec
        }
    }

    /** printReceipt for callers that expect a throw on failure. */
    suspend fun print(data: BonReceiptRenderer.Data): BonReceiptRenderer.PaperSpec = printReceipt(data).getOrThrow()

    suspend fun printPdf(file: File): Result<BonReceiptRenderer.PaperSpec> = printPdfDocument(file)

    /**
     * release and destroy both just call disconnect.
     */
    fun release() = disconnect()

    fun destroy() = disconnect()

    /**
     * Returns early when no bind was ever made; unbind errors are swallowed and both fields are
     * cleared either way, so the next print binds afresh.
     */
    fun disconnect() {
        val callback = bindingCallback ?: return
        runCatching { InnerPrinterManager.getInstance().unBindService(appContext, callback) }
        bindingCallback = null
        service = null
    }

    internal fun detectPaperSpec(printer: SunmiPrinterService): BonReceiptRenderer.PaperSpec {
        // A paper value of 1 means 58 mm and any other reported value means 80 mm, so 2 gives
        // MM80; if reading the value throws, the result is null and the device model decides.
        return when (runCatching { printer.printerPaper }.getOrNull()) {
            1 -> BonReceiptRenderer.PaperSpec.MM58
            null -> {
                // Without a reported paper size, fall back to known 80 mm models.
                val model = Build.MODEL.orEmpty()
                if (model.contains("T5F2A", ignoreCase = true) || model.contains("V3 PLUS", ignoreCase = true)) {
                    BonReceiptRenderer.PaperSpec.MM80
                } else {
                    BonReceiptRenderer.PaperSpec.MM58
                }
            }
            else -> BonReceiptRenderer.PaperSpec.MM80
        }
    }

    /**
     * Returns the cached service at once; otherwise it binds and suspends until onConnected,
     * failing after 8 seconds with a timeout.
     */
    internal suspend fun awaitService(): SunmiPrinterService {
        service?.let { return it }
        return withTimeout(8_000) {
            suspendCancellableCoroutine { continuation ->
                val callback = object : InnerPrinterCallback() {
                    override fun onConnected(printerService: SunmiPrinterService?) {
                        if (printerService != null) {
                            // The service is cached even when the waiting coroutine has already
                            // timed out, so a later call can reuse a late connection.
                            service = printerService
                            // The isActive checks keep a late callback from resuming or cancelling
                            // a continuation that has already finished.
                            if (continuation.isActive) continuation.resume(printerService)
                        } else if (continuation.isActive) {
                            continuation.cancel(IllegalStateException(appContext.getString(R.string.sunmi_service_unavailable)))
                        }
                    }

                    override fun onDisconnected() {
                        service = null
                    }
                }
                // Stored before binding so disconnect can unbind even while the connection is
                // still pending.
                bindingCallback = callback
                try {
                    val bound = InnerPrinterManager.getInstance().bindService(appContext, callback)
                    // A false return from bindService, or an InnerPrinterException, cancels the
                    // wait at once instead of letting it run into the timeout.
                    if (!bound && continuation.isActive) {
                        continuation.cancel(IllegalStateException(appContext.getString(R.string.sunmi_service_unavailable)))
                    }
                } catch (e: InnerPrinterException) {
                    if (continuation.isActive) continuation.cancel(e)
                }
                // Registered last; if the bind already cancelled the continuation, the handler
                // runs immediately, and it also runs when the 8 second timeout cancels the wait.
                continuation.invokeOnCancellation { cancelServiceBind(this, callback) }
            }
        }
    }

    private fun cancelServiceBind(scope: CoroutineScope, callback: InnerPrinterCallback) =
        UnbindServiceOnCancel(scope, this, callback)(null)

    private fun friendlyInnerPrinterError(context: Context, code: Int, msg: String?): String =
        context.getString(R.string.sunmi_error, code, msg.orEmpty())

    /** All pages of the PDF, each scaled to the print width on white, stacked into one bitmap. */
    private fun renderPdfToPrinterBitmap(file: File, spec: BonReceiptRenderer.PaperSpec): Bitmap {
        // Rejects the file before PdfRenderer opens it, so an empty or missing PDF gives a
        // readable message.
        require(file.isFile && file.length() > 0L) { "The PDF is missing or empty" }
        val pages = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                require(renderer.pageCount > 0) { "The PDF has no pages" }
                (0 until renderer.pageCount).map { index ->
                    renderer.openPage(index).use { page ->
                        val height = (spec.printWidthPx * page.height.toFloat() / page.width).toInt().coerceAtLeast(1)
                        Bitmap.createBitmap(spec.printWidthPx, height, Bitmap.Config.ARGB_8888).also {
                            // The page bitmap is filled with white first, so any part the render
                            // leaves transparent prints as white.
                            it.eraseColor(Color.WHITE)
                            page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        }
                    }
                }
            }
        }
        // Every page bitmap is held in memory until this stacked bitmap is drawn; the output is as
        // tall as all pages together.
        val out = Bitmap.createBitmap(spec.printWidthPx, pages.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        var top = 0f
        // Pages are drawn top to bottom in document order, and each page bitmap is recycled right
        // after it is copied; the caller owns and recycles the returned bitmap.
        pages.forEach { canvas.drawBitmap(it, 0f, top, null); top += it.height; it.recycle() }
        return out
    }

    // Maps a Sunmi printer state code to a user-facing problem, or null when printing can proceed.
    internal fun printerProblem(state: Int): String? {
        // States 1, 8 and 9 count as printable, and so does 1, the default when the state cannot
        // be read; a listed code gets its own message.
        return when (state) {
            1, 8, 9 -> null

            2 -> appContext.getString(R.string.sunmi_preparing)
            3 -> appContext.getString(R.string.sunmi_comm_error)
            4 -> appContext.getString(R.string.sunmi_out_paper)
            5 -> appContext.getString(R.string.sunmi_overheated)
            6 -> appContext.getString(R.string.sunmi_cover_open)
            7 -> appContext.getString(R.string.sunmi_cutter_error)
            505 -> appContext.getString(R.string.sunmi_no_printer)
            // An unlisted state above 1, such as 12, gets the generic message with the number
            // filled in, while 0 or a negative state is treated as printable.
            507 -> appContext.getString(R.string.sunmi_firmware_failed)
            else -> if (state > 1) appContext.getString(R.string.sunmi_unavailable_status, state) else null
        }
    }
}

/*
 * Shows a full-screen dialog that builds a shipment document (proforma, invoice or manifest) as a
 * PDF, previews it one page at a time and lets the user share or print it. When the composable
 * enters composition or its inputs change, a first effect renders the PDF on the IO dispatcher and
 * counts its pages. A second effect, keyed on the file and the page index, turns the selected page
 * into a bitmap, and a third effect recycles each bitmap once it is replaced. Printing goes either
 * to a built-in printer through a coroutine or to the system print service, and the choice is
 * remembered per context and document type. Preview state resets whenever the document inputs or
 * the language change, while the printing flag persists.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.LocalAmbLanguage
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.AmbInvoiceTemplateRenderer
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.print.SystemPdfPrinter
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.util.shareFile
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The edit action is offered only for proformas when canEditQuote is true, and both close paths
 * are disabled while a built-in print job runs.
 */
@Composable
fun ShipmentPdfPreviewDialog(
    type: ShipmentPdfType,
    shipment: Shipment,
    items: List<ShipmentItem>,
    invoice: Invoice?,
    canEditQuote: Boolean,
    onEditQuote: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // A blank language falls back to "en", so the locale tag below is never empty.
    val selectedLanguage = LocalAmbLanguage.current.ifBlank { "en" }
    val baseConfiguration = LocalConfiguration.current
    // Copies the current configuration with the selected locale, so resources read through
    // pdfContext come out in the chosen language regardless of the device locale. It is rebuilt
    // only when the context, the language or the configuration changes.
    val pdfContext = remember(context, selectedLanguage, baseConfiguration) {
        val configuration = Configuration(baseConfiguration).apply {
            setLocale(Locale.forLanguageTag(selectedLanguage))
        }
        context.createConfigurationContext(configuration)
    }
    val scope = rememberCoroutineScope()
    val sunmiPrinter = remember { SunmiBuiltInPrinter(context.applicationContext) }
    // For invoices the choice follows the configured invoice destination; for the other document
    // types it depends only on whether the built-in printer is present.
    val useSunmiPrinter = remember(context, type) {
        if (type == ShipmentPdfType.INVOICE) {
            PrinterDestinations(context).invoice() == "sunmi_built_in"
        } else {
            PrinterDestinations.hasSunmiPrinter()
        }
    }
    // Releases the printer helper when the dialog leaves composition.
    DisposableEffect(sunmiPrinter) {
        onDispose { sunmiPrinter.release() }
    }
    // Titles and messages are resolved here during composition because stringResource cannot be
    // called from effects or click handlers.
    val printTitle = when (type) {
        ShipmentPdfType.PROFORMA -> stringResource(R.string.document_proforma)
        ShipmentPdfType.INVOICE -> stringResource(R.string.invoice_short)
        ShipmentPdfType.MANIFEST -> stringResource(R.string.manifest)
    }
    val shareTitle = when (type) {
        ShipmentPdfType.PROFORMA -> stringResource(R.string.document_share_proforma)
        ShipmentPdfType.INVOICE -> stringResource(R.string.share_invoice)
        ShipmentPdfType.MANIFEST -> stringResource(R.string.share_manifest)
    }
    val loadingMessage = stringResource(R.string.document_loading)
    val renderError = stringResource(R.string.document_render_error)
    val missingInvoiceError = stringResource(R.string.document_missing_invoice)
    val printError = stringResource(R.string.document_print_error)
    val shareError = stringResource(R.string.document_share_error)
    val prepareError = stringResource(R.string.document_prepare_error)
    val shareLabel = stringResource(R.string.share)
    val printLabel = stringResource(R.string.document_print)
    val editQuoteLabel = stringResource(R.string.document_edit_quote)
    val closeLabel = stringResource(R.string.close)
    val previewLabel = stringResource(R.string.document_preview)
    // Every preview state below is keyed on the same inputs as the load effect. Changing any of
    // them therefore starts from an empty, loading state instead of showing the previous
    // document's pages or errors.
    var pdfFile by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf<File?>(null) }
    var pageCount by remember(type, shipment, items, invoice, selectedLanguage) { mutableIntStateOf(0) }
    var pageIndex by remember(type, shipment, items, invoice, selectedLanguage) { mutableIntStateOf(0) }
    var isLoading by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf(true) }
    var loadError by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf<String?>(null) }
    var isRendering by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf(false) }
    var currentBitmap by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf<Bitmap?>(null) }
    var actionError by remember(type, shipment, items, invoice, selectedLanguage) { mutableStateOf<String?>(null) }
    // This flag is not keyed, so a print job in progress keeps the dialog locked even if the
    // inputs change meanwhile.
    var isPrinting by remember { mutableStateOf(false) }

    // Runs again on any input change, and Compose cancels the previous run. The
    // CancellationException is rethrown so that a cancellation is not reported as a load error.
    LaunchedEffect(type, shipment, items, invoice, selectedLanguage) {
        isLoading = true
        loadError = null
        // Clearing the file first stops the page effect from rendering the old document and
        // disables share and print until the new file is ready.
        pdfFile = null
        try {
            val result = withContext(Dispatchers.IO) {
                renderShipmentPdf(
                    type = type,
                    context = pdfContext,
                    shipment = shipment,
                    items = items,
                    invoice = invoice,
                    missingInvoiceText = missingInvoiceError,
                    prepareFailedText = prepareError
                )
            }
            pdfFile = result.first
            pageCount = result.second
            // Returns to the first page; setting pdfFile and pageIndex triggers the page-render
            // effect.
            pageIndex = 0
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A missing or blank exception message falls back to the generic prepare-failure text.
            loadError = error.message?.takeIf(String::isNotBlank) ?: prepareError
        } finally {
            isLoading = false
        }
    }

    // Restarts on each file or page change and cancels any render still in progress; while there
    // is no file yet it does nothing.
    LaunchedEffect(pdfFile, pageIndex) {
        val file = pdfFile ?: return@LaunchedEffect
        isRendering = true
        // Setting the bitmap to null disposes the DisposableEffect below for the old bitmap, which
        // recycles it before the new one is created.
        currentBitmap = null
        try {
            currentBitmap = withContext(Dispatchers.IO) { renderPdfPage(file, pageIndex) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Page failures reuse loadError, so the preview area shows the message in place of the
            // page.
            loadError = error.message?.takeIf(String::isNotBlank) ?: renderError
        } finally {
            isRendering = false
        }
    }

    DisposableEffect(currentBitmap) {
        // Recycle the bitmap that was shown when this effect started, once it is replaced or left.
        val retained = currentBitmap
        onDispose { retained?.recycle() }
    }

    // Back presses and outside taps are ignored while printing. Turning off the platform default
    // width lets the surface take 96% of the screen width.
    Dialog(
        onDismissRequest = { if (!isPrinting) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f),
            shape = RoundedCornerShape(18.dp), tonalElevation = 8.dp
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(printTitle, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                        Text(shipment.shipmentNo, style = MaterialTheme.typography.bodySmall)
                        Text(
                            previewLabel, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    if (type == ShipmentPdfType.PROFORMA && canEditQuote) {
                        IconButton(onClick = onEditQuote, enabled = !isPrinting) {
                            Icon(Icons.Default.Edit, editQuoteLabel)
                        }
                    }
                    IconButton(onClick = onDismiss, enabled = !isPrinting) {
                        Icon(Icons.Default.Close, closeLabel)
                    }
                }
                HorizontalDivider()
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().background(Color(0xFFE8E8E8))
                        .verticalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The order matters: the spinner wins over an error, and an error wins over a
                    // stale bitmap. The final loading text covers the short gap where nothing is
                    // loading or rendering and no bitmap exists yet.
                    when {
                        isLoading || isRendering -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        loadError != null -> Text(
                            loadError.orEmpty(), color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.align(Alignment.Center).padding(16.dp)
                        )

                        // The image height follows the bitmap's aspect ratio. For example, roughly
                        // 1300 x 1840 gives about 0.71, so the full page width fits the screen and
                        // the box scrolls vertically.
                        currentBitmap != null -> Image(
                            bitmap = currentBitmap!!.asImageBitmap(), contentDescription = printTitle,
                            modifier = Modifier.fillMaxWidth().aspectRatio(
                                currentBitmap!!.width.toFloat() / currentBitmap!!.height.toFloat()
                            ),
                            contentScale = ContentScale.Fit
                        )

                        else -> Text(loadingMessage)
                    }
                }
                // Share and print failures appear here, separate from load errors, so the preview
                // stays visible.
                actionError?.let {
                    Text(
                        it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                }
                // Navigation appears only for multi-page documents. The buttons keep pageIndex
                // between 0 and pageCount - 1 and are disabled while a page renders.
                if (pageCount > 1) Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { pageIndex -= 1 }, enabled = pageIndex > 0 && !isRendering) {
                        Icon(Icons.Default.ArrowBack, null)
                    }
                    // Shows a 1-based page number: index 0 of 3 pages reads as page 1 of 3.
                    Text(stringResource(R.string.document_page_count, pageIndex + 1, pageCount))
                    IconButton(onClick = { pageIndex += 1 }, enabled = pageIndex < pageCount - 1 && !isRendering) {
                        Icon(Icons.Default.ArrowForward, null)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Share and print are enabled only when a file is loaded, there is no load
                    // error and no print is in progress.
                    val documentReady = pdfFile != null && loadError == null && !isLoading && !isPrinting
                    OutlinedButton(
                        onClick = {
                            pdfFile?.let {
                                try {
                                    actionError = null
                                    context.shareFile(it, "application/pdf", shareTitle)
                                } catch (error: Exception) {
                                    // trim drops the trailing space when the exception has no
                                    // message, leaving only the share error text.
                                    actionError = "$shareError ${error.message.orEmpty()}".trim()
                                }
                            }
                        }, modifier = Modifier.weight(1f), enabled = documentReady
                    ) {
                        Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(shareLabel)
                    }
                    Button(
                        onClick = {
                            pdfFile?.let {
                                try {
                                    actionError = null
                                    if (useSunmiPrinter) {
                                        // Set before the launch so the buttons and dismissal lock
                                        // at once. The finally block clears it whether the print
                                        // succeeds, fails or the scope is cancelled.
                                        isPrinting = true
                                        scope.launch {
                                            try {
                                                // Print failures are reported through onFailure
                                                // rather than thrown. The error state is written
                                                // after withContext returns to the composition
                                                // scope's dispatcher.
                                                withContext(Dispatchers.IO) { sunmiPrinter.printPdf(it) }
                                                    .onFailure { error ->
                                                        actionError = "$printError ${error.message.orEmpty()}".trim()
                                                    }
                                            } finally {
                                                isPrinting = false
                                            }
                                        }
                                    } else {
                                        // The system print path hands over the file and a job name
                                        // and never sets isPrinting. The surrounding catch handles
                                        // exceptions thrown synchronously by either branch.
                                        SystemPdfPrinter.print(context, "Northwind $printTitle - ${shipment.shipmentNo}", it)
                                    }
                                } catch (error: Exception) {
                                    actionError = "$printError ${error.message.orEmpty()}".trim()
                                }
                            }
                        }, modifier = Modifier.weight(1.35f), enabled = documentReady,
                        colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)
                    ) {
                        // While a built-in print job runs, the button shows a spinner in place of
                        // the print icon.
                        if (isPrinting) CircularProgressIndicator(Modifier.size(18.dp), color = AmbBlack, strokeWidth = 2.dp)
                        else Icon(Icons.Default.Print, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(printLabel, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

/**
 * Renders one page at a width near 1300 pixels, using scale = 1300 / page width clamped to 1..2.5.
 * An A4 page 595 points wide gives about 2.18, which produces a bitmap of roughly 1300 x 1840. A
 * 400-wide page is capped at 2.5, giving 1000 pixels, and a 1500-wide page keeps scale 1. An
 * out-of-range pageIndex makes openPage throw.
 */
private fun renderPdfPage(file: File, pageIndex: Int): Bitmap =
    openPdf(file) { renderer ->
        renderer.openPage(pageIndex).use { page ->
            val screenScale = 1300f / page.width.toFloat()
            val scale = screenScale.coerceIn(1f, 2.5f)
            val bitmap = Bitmap.createBitmap(
                (page.width * scale).toInt().coerceAtLeast(1),
                (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888
            )
            try {
                // PdfRenderer draws only the page content onto the bitmap, so the bitmap is filled
                // white first to avoid a transparent background.
                bitmap.eraseColor(AndroidColor.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            } catch (error: Exception) {
                // A failed render recycles the bitmap before rethrowing, since the caller never
                // receives it.
                bitmap.recycle()
                throw error
            }
            bitmap
        }
    }

/**
 * Opens the file read-only and passes a renderer to block. use closes the renderer and then the
 * descriptor even if block throws, so the value that block returns must not rely on the renderer
 * staying open.
 */
@Throws(IOException::class)
private inline fun <T> openPdf(file: File, block: (PdfRenderer) -> T): T =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use(block)
    }

/**
 * Builds the document with the template renderer and returns the file together with its page
 * count. Only the invoice type needs an invoice. A null invoice throws with missingInvoiceText,
 * and the load effect shows that text as the error.
 */
private suspend fun renderShipmentPdf(
    type: ShipmentPdfType,
    context: Context?,
    shipment: Shipment,
    items: List<ShipmentItem>,
    invoice: Invoice?,
    missingInvoiceText: String,
    prepareFailedText: String,
): Pair<File, Int> {
    val pdf = when (type) {
        ShipmentPdfType.PROFORMA -> AmbInvoiceTemplateRenderer.render(
            context!!,
            shipment,
            items,
            null,
            AmbInvoiceTemplateRenderer.Kind.PROFORMA,
        )
        ShipmentPdfType.INVOICE -> AmbInvoiceTemplateRenderer.render(
            context!!,
            shipment,
            items,
            invoice ?: throw IllegalStateException(missingInvoiceText),
            AmbInvoiceTemplateRenderer.Kind.INVOICE,
        )
        ShipmentPdfType.MANIFEST -> AmbInvoiceTemplateRenderer.render(
            context!!,
            shipment,
            items,
            null,
            AmbInvoiceTemplateRenderer.Kind.MANIFEST,
        )
    }
    // A missing or zero-length file is reported with prepareFailedText, so it does not surface as
    // a less specific renderer error.
    if (!pdf.isFile || pdf.length() <= 0L) {
        throw IllegalStateException(prepareFailedText)
    }
    // Opening the file with PdfRenderer also checks that it parses as a PDF. A malformed file
    // throws here and becomes a load error.
    return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            pdf to renderer.pageCount
        }
    }
}

private fun renderPageAt(file: File, pageIndex: MutableIntState): Bitmap =
    renderPdfPage(file, pageIndex.intValue)

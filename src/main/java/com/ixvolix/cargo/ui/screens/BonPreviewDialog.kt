/*
 * Shows a shipment's bon receipt as a rendered bitmap in a near-full-screen dialog, with buttons
 * to share it as a PDF or print it. The composable resolves a language-specific context and the
 * receipt data, asks the printer for its paper spec, and re-renders the preview whenever the spec,
 * data, language or live receipt settings change. Print launches printBonPreview in a coroutine
 * and hands it the MutableState holders for paper spec, error and printing flag, so the suspend
 * function reports back by writing those states. On disposal the preview bitmap is recycled and
 * the printer is destroyed.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.ixvolix.cargo.core.BonReceiptSettingsStore
import com.ixvolix.cargo.core.LocalAmbLanguage
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BonReceiptRenderer
import com.ixvolix.cargo.print.PdfDocuments
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.print.SystemPdfPrinter
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.util.shareFile
import java.util.Locale
import kotlinx.coroutines.launch

// Dialog previewing the bon receipt, with actions to print it on the built-in
// printer or share it as a PDF.

@Composable
fun BonPreviewDialog(
    shipment: Shipment,
    items: List<ShipmentItem>,
    receivedBy: String,
    issuedAt: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val baseConfig = LocalConfiguration.current
    // A blank language tag falls back to English, so an empty "" becomes "en" before building the
    // locale.
    val language = LocalAmbLanguage.current.ifBlank { "en" }
    // Copies the current configuration and overrides only its locale, so resources resolved
    // through this context follow the app language rather than the device locale. It is rebuilt
    // when the context, language or base configuration changes.
    val localizedContext = remember(ctx, language, baseConfig) {
        ctx.createConfigurationContext(
            Configuration(baseConfig).apply {
                setLocale(Locale.forLanguageTag(language))
            }
        )
    }
    val bonSettings = remember(ctx) { BonReceiptSettingsStore.current(ctx) }
    // Collected so that settings changes cause recomposition. Its value is never passed to the
    // renderer. It only serves as a remember key for the preview below.
    val liveBonSettings by BonReceiptSettingsStore.settings.collectAsState()
    val scope = rememberCoroutineScope()
    // One printer instance lives as long as this composable stays in composition. The
    // DisposableEffect further down destroys it.
    val printer = remember { SunmiBuiltInPrinter(ctx) }
    // Keyed on the four inputs so the same Data instance survives recompositions and does not
    // needlessly invalidate the preview key.
    val data = remember(shipment, items, receivedBy, issuedAt) {
        BonReceiptRenderer.Data(shipment, items, receivedBy, issuedAt)
    }

    // Starts at MM80 and is kept as a MutableState object, not only a delegate, because the holder
    // itself is passed to printBonPreview, which updates it outside composition.
    val paperSpecState = remember { mutableStateOf(BonReceiptRenderer.PaperSpec.MM80) }
    var paperSpec by paperSpecState

    // stringResource works only during composition, so these texts are resolved here for use in
    // the click lambdas and the coroutine.
    val shareBonText = stringResource(R.string.share_bon)
    val bonPrintedTemplate = stringResource(R.string.bon_printed)
    val unablePrintBonText = stringResource(R.string.unable_print_bon)

    // Runs once per printer instance. If the query throws, the MM80 default stays. If it succeeds,
    // the new spec changes the preview key and triggers a re-render.
    LaunchedEffect(printer) {
        runCatching { printer.paperSpec() }.onSuccess { paperSpec = it }
    }

    // Produces a Bitmap. A new one is rendered whenever any key changes, including a paper spec
    // reported by a print job.
    val preview = remember(paperSpec, data, localizedContext, language, liveBonSettings) {
        BonReceiptRenderer.renderPreview(localizedContext, data, paperSpec)
    }
    val printingState = remember { mutableStateOf(false) }
    var printing by printingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Keyed on the bitmap, so when a new preview replaces the old one, or the dialog leaves
    // composition, the previous bitmap is recycled. The isRecycled check and runCatching keep a
    // second recycle attempt from throwing.
    DisposableEffect(preview) {
        onDispose {
            runCatching { if (!preview.isRecycled) preview.recycle() }
        }
    }
    DisposableEffect(printer) {
        onDispose { printer.destroy() }
    }

    // Closing is blocked while a print job is running
    val dismiss = { if (!printing) onDismiss() }

    // Turning off the platform default width lets the Surface below take 96% of the screen width
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 8.dp,
        ) {
            Column(Modifier.fillMaxSize()) {
                // Header
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.bon_receipt_title),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.ExtraBold)
                        Text(shipment.shipmentNo,
                            style = MaterialTheme.typography.bodySmall)
                        Text(
                            stringResource(R.string.paper_spec, paperSpec.paperMm, paperSpec.printWidthPx),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Disabled while printing, matching the dismiss guard used for back presses
                    // and outside taps.
                    IconButton(onClick = onDismiss, enabled = !printing) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                    }
                }
                Divider()

                // Preview canvas
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color(0xFFE8E8E8))
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 6.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The aspect ratio keeps the bitmap's proportions at full width. For example,
                    // a 500 by 1000 bitmap gets a ratio of 0.5, so its height is twice its width,
                    // and the surrounding vertical scroll handles receipts taller than the screen.
                    Image(
                        bitmap = preview.asImageBitmap(),
                        contentDescription = stringResource(R.string.bon_preview_desc),
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(preview.width.toFloat() / preview.height.toFloat()),
                        contentScale = ContentScale.Fit,
                    )
                }

                // Shown only when a print attempt has stored a message. Each new print click
                // clears it first.
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Actions
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Builds a fresh PDF with the localized context on each click and passes it to
                    // shareFile with the share title resolved during composition.
                    OutlinedButton(
                        onClick = {
                            val f = PdfDocuments.bon(
                                localizedContext, shipment, items, receivedBy, issuedAt,
                            )
                            shareFile(ctx, f, "application/pdf", shareBonText)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !printing,
                    ) {
                        Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.share))
                    }
                    // Sets printing and clears the error before launching, so both buttons are
                    // disabled at once. printBonPreview clears the flag when it finishes.
                    Button(
                        onClick = {
                            printing = true
                            error = null
                            scope.launch {
                                // The coroutine belongs to rememberCoroutineScope, so it is
                                // cancelled if the dialog leaves composition. Results come back
                                // only through the three state holders passed in.
                                printBonPreview(
                                    ctx, printer, data, bonPrintedTemplate, unablePrintBonText, localizedContext,
                                    shipment, items, receivedBy, issuedAt, paperSpecState, errorState, printingState,
                                )
                            }
                        },
                        modifier = Modifier.weight(1.35f),
                        enabled = !printing,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AmbYellow,
                            contentColor = AmbBlack,
                        ),
                    ) {
                        // While a job runs, a spinner replaces the print icon and the label
                        // switches to the printing text.
                        if (printing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = AmbBlack,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(Icons.Default.Print, null, modifier = Modifier.size(18.dp))
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = if (printing) stringResource(R.string.printing)
                            else stringResource(R.string.print_bon),
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sends the receipt either to the built-in printer or to the system print flow, based on the
 * configured bon destination. It reports results by writing to the given state holders. The
 * finally block clears the printing flag on every path.
 */
private suspend fun printBonPreview(
    context: Context,
    printer: SunmiBuiltInPrinter,
    receiptData: BonReceiptRenderer.Data,
    bonPrintedTemplate: String,
    unablePrintBonText: String,
    localizedContext: Context?,
    shipment: Shipment,
    items: List<ShipmentItem>,
    receivedBy: String,
    issuedAt: String,
    paperSpec: MutableState<BonReceiptRenderer.PaperSpec>,
    error: MutableState<String?>,
    printing: MutableState<Boolean>
) {
    try {
        // Only the exact string "sunmi_built_in" selects the built-in printer. Any other
        // destination value goes through the PDF and system print path.
        if (PrinterDestinations(context).bon() == "sunmi_built_in") {
            // The Result's success value is a paper spec. A success without a value keeps the
            // current spec, per the comment below.
            val result = printer.printReceipt(receiptData)
            if (result.isSuccess) {
                // Keep the previous paper spec when the printer reports none
                result.getOrNull()?.let { paperSpec.value = it }
                // The toast formats the template with the millimetre width and pixel print width
                // of the spec now in effect, either the newly reported one or the earlier one.
                Toast.makeText(
                    context,
                    String.format(Locale.getDefault(), bonPrintedTemplate, paperSpec.value.paperMm, paperSpec.value.printWidthPx),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // A failure whose exception has no message falls back to the generic "unable to
                // print" text.
                error.value = result.exceptionOrNull()?.message ?: unablePrintBonText
            }
        } else {
            // The PDF is rebuilt from the raw shipment fields, not from receiptData. The job name
            // includes the shipment number.
            val file = PdfDocuments.bon(localizedContext!!, shipment, items, receivedBy, issuedAt)
            SystemPdfPrinter.print(context, "AMB BON - ${shipment.shipmentNo}", file, true)
        }
    } catch (e: Exception) {
        // Catches exceptions from either path, including PDF generation. An exception without a
        // message shows the generic text.
        error.value = e.message ?: unablePrintBonText
    } finally {
        // Runs on success, failure, exception or cancellation, so the dialog never stays locked
        // and the buttons always re-enable.
        printing.value = false
    }
}

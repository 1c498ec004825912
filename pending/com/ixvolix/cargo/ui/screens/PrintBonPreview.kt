package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BonReceiptRenderer
import com.ixvolix.cargo.print.PdfDocuments
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.print.SystemPdfPrinter
import java.util.Locale

/**
 * Prints on the built-in printer or through the system PDF print flow; failures become an error
 * message, never a thrown exception.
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
        // Only the exact "sunmi_built_in" destination uses the built-in printer; any other value
        // takes the PDF path.
        if (PrinterDestinations(context).bon() == "sunmi_built_in") {
            val result = printer.printReceipt(receiptData)
            if (result.isSuccess) {
                // Keep the previous paper spec when the printer reports none
                result.getOrNull()?.let { paperSpec.value = it }
                // Reads paperSpec after the update, so a null result shows the earlier spec's
                // numbers.
                Toast.makeText(
                    context,
                    String.format(Locale.getDefault(), bonPrintedTemplate, paperSpec.value.paperMm, paperSpec.value.printWidthPx),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                error.value = result.exceptionOrNull()?.message ?: unablePrintBonText
            }
        } else {
            // A null localizedContext throws here and is reported by the catch below.
            val file = PdfDocuments.bon(localizedContext!!, shipment, items, receivedBy, issuedAt)
            SystemPdfPrinter.print(context, "AMB BON - ${shipment.shipmentNo}", file, true)
        }
    } catch (e: Exception) {
        error.value = e.message ?: unablePrintBonText
    } finally {
        // In finally so the flag clears on success, failure and exception alike.
        printing.value = false
    }
}

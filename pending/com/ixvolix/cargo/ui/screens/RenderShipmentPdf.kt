package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.AmbInvoiceTemplateRenderer
import java.io.File

/**
 * Returns the rendered file and its page count. The context must be non-null for every type.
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
        // An invoice document needs an invoice. Without one, the caller's missing-invoice text is
        // thrown.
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
    // A missing or zero-byte file fails here, before PdfRenderer opens it.
    if (!pdf.isFile || pdf.length() <= 0L) {
        throw IllegalStateException(prepareFailedText)
    }
    // Opening PdfRenderer reads the page count. Both handles are closed before returning.
    return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            pdf to renderer.pageCount
        }
    }
}

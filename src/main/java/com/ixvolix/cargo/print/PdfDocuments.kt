/*
 * Builds shipment PDFs in the cache "documents" folder. One is a narrow BON receipt, scaled from
 * BonReceiptRenderer output. The others are one-page A4 invoice, manifest and balance statements.
 * The A4 ones go through create, which opens a single page and passes its canvas and one shared
 * Paint to a drawing lambda. In each lambda, header draws the top band and returns the first
 * baseline, and every text call returns the next baseline, so y is threaded through the calls in
 * order.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import java.io.File
import kotlin.math.ceil

object PdfDocuments {
    // Other documents still use A4. BON uses the 58mm-style receipt design below.
    private const val W = 595
    /**
     * A4 size in PDF points; the PAID stamp rotates around its centre.
     */
    private const val H = 842
    /**
     * Writes BON_<shipmentNo>.pdf, replacing any earlier file of that name, and returns it.
     */
    fun bon(
        context: Context,
        shipment: Shipment,
        items: List<ShipmentItem>,
        receivedBy: String = "",
        issuedAt: String = ""
    ): File {
        val data = BonReceiptRenderer.Data(
            shipment = shipment,
            items = items,
            receivedBy = receivedBy,
            issuedAt = issuedAt
        )

        val out = File(context.cacheDir, "documents").also { it.mkdirs() }
        val file = File(out, "BON_${shipment.shipmentNo}.pdf")
        val pageWidth = 164 // approx. 58mm thermal print width in PDF points
        // The receipt renderer draws on a 384px-wide layout
        val scale = pageWidth / 384f
        val sourceHeight = BonReceiptRenderer.measureHeight(context, data)
        // With a scale of 164/384 (about 0.427), a measured height of 1000 gives ceil(427.08) =
        // 428 points, so the page grows with the receipt's length.
        val pageHeight = ceil(sourceHeight * scale).toInt()

        val document = PdfDocument()
        try {
            // maxOf keeps the page height at least 1 point even if the measured height is zero.
            val pageInfo = PdfDocument.PageInfo.Builder(
                pageWidth,
                maxOf(pageHeight, 1),
                1
            ).create()
            val page = document.startPage(pageInfo)
            page.canvas.drawColor(Color.WHITE)
            // save/restore keeps the scale from applying to anything drawn after the receipt.
            page.canvas.save()
            page.canvas.scale(scale, scale)
            BonReceiptRenderer.drawOnCanvas(context, data, page.canvas)
            page.canvas.restore()
            document.finishPage(page)
            file.outputStream().use { document.writeTo(it) }
        } finally {
            // Closes the document even when drawing or writing throws.
            document.close()
        }

        return file
    }

    fun invoice(context: Context, shipment: Shipment, items: List<ShipmentItem>, invoice: Invoice): File = create(context, "INVOICE_${invoice.invoiceNo}.pdf") { c, p ->
        var y = header(c, p, "INVOICE", invoice.invoiceNo)
        y = text(c, p, 38f, y, "Shipment: ${shipment.shipmentNo}", 11f, true)
        y = text(c, p, 38f, y, "Sender: ${shipment.senderName}", 11f)
        y = text(c, p, 38f, y, "Receiver: ${shipment.receiverName} · ${shipment.receiverPhone}", 11f)
        y = text(c, p, 38f, y, "Container: ${shipment.containerSymbol} ${shipment.containerCode}", 11f)
        // Trace: header returns 125 and four lines bring y to 205, so the gap makes 215. After 18
        // items y is 575, and Balance lands at 687.
        y += 10
        items.take(18).forEach {
            y = text(c, p, 42f, y, "${it.itemCode}  ${it.description}   ${"%.4f".format(it.cbm)} CBM", 9.5f)
        }
        y += 12
        y = text(c, p, 340f, y, "Subtotal: ${money(invoice.subtotal, invoice.currency)}", 11f)
        y = text(c, p, 340f, y, "Fees: ${money(invoice.fees, invoice.currency)}", 11f)
        y = text(c, p, 340f, y, "Taxes: ${money(invoice.taxes, invoice.currency)}", 11f)
        y = text(c, p, 340f, y, "TOTAL: ${money(invoice.total, invoice.currency)}", 14f, true)
        y = text(c, p, 340f, y, "Paid: ${money(invoice.paidAmount, invoice.currency)}", 11f)
        text(c, p, 340f, y, "Balance: ${money(invoice.balance, invoice.currency)}", 13f, true)
        // The 0.009 threshold lets a balance below one cent count as paid, so the green stamp is
        // drawn over the page.
        if (invoice.balance <= 0.009) {
            c.apply {
                p.color = Color.rgb(28, 130, 70)
                p.textSize = 44f
                p.isFakeBoldText = true
                save(); rotate(-18f, W / 2f, H / 2f); drawText("PAID", 220f, 470f, p); restore()
            }
        }
    }

    fun manifest(context: Context, shipment: Shipment, items: List<ShipmentItem>): File = create(context, "MANIFEST_${shipment.shipmentNo}.pdf") { c, p ->
        var y = header(c, p, "SHIPMENT MANIFEST", shipment.shipmentNo)
        y = text(c, p, 38f, y, "Sender: ${shipment.senderName}", 11f)
        y = text(c, p, 38f, y, "Receiver: ${shipment.receiverName} · ${shipment.receiverPhone}", 11f)
        // A shipment that has a containerId but a blank code still reads NOT ASSIGNED.
        y = text(c, p, 38f, y, "Container: ${if (shipment.containerId == null || shipment.containerCode.isBlank()) "NOT ASSIGNED" else "${shipment.containerSymbol} ${shipment.containerCode}".trim()}", 11f, true)
        y = text(c, p, 38f, y, "Packages: ${items.size} · Total CBM: ${"%.4f".format(shipment.totalCbm)}", 11f)
        y += 8
        // Only the first 24 items are listed, and each one takes two 12-point lines, so the 24th
        // ends above the footer.
        items.take(24).forEachIndexed { i, item ->
            y = text(c, p, 42f, y, "${i + 1}. ${item.itemCode} · ${item.barcode}", 9.5f, true) - 8
            y = text(c, p, 54f, y, "${item.description} · ${item.lengthCm} × ${item.widthCm} × ${item.heightCm} cm · ${"%.4f".format(item.cbm)} CBM", 8.8f) - 8
        }
        // Fixed baseline 805, independent of y.
        text(c, p, 38f, 805, "AMB CARGO · Physical package manifest", 8.5f)
    }

    fun balanceDue(context: Context, shipment: Shipment, invoice: Invoice): File = create(context, "BALANCE_${invoice.invoiceNo}.pdf") { c, p ->
        var y = header(c, p, "BALANCE DUE", invoice.invoiceNo)
        y = text(c, p, 38f, y, "Shipment: ${shipment.shipmentNo}", 11f, true)
        y = text(c, p, 38f, y, "Receiver: ${shipment.receiverName} · ${shipment.receiverPhone}", 11f)
        y = text(c, p, 38f, y, "Original invoice total: ${money(invoice.total, invoice.currency)}", 11f)
        y = text(c, p, 38f, y, "Payments received: ${money(invoice.paidAmount, invoice.currency)}", 11f)
        y += 12
        text(c, p, 38f, y, "BALANCE DUE: ${money(invoice.balance, invoice.currency)}", 18f, true)
        // Fixed baseline 795, drawn near the page bottom whatever y reached.
        text(c, p, 38f, 795, "This statement uses the original invoice number and does not create a second invoice.", 9f)
    }

    /**
     * Every A4 document is exactly one page, so content past the bottom is clipped rather than
     * continued.
     */
    private fun create(context: Context, name: String, draw: (Canvas, Paint) -> Unit): File {
        val out = File(context.cacheDir, "documents").also { it.mkdirs() }
        val file = File(out, name)
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 1).create())
        // One Paint is shared by every helper, and each helper resets the colour, size or bold it
        // needs.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(31, 41, 55); typeface = Typeface.DEFAULT }
        page.canvas.drawColor(Color.WHITE)
        draw(page.canvas, paint)
        doc.finishPage(page)
        file.outputStream().use { doc.writeTo(it) }
        doc.close()
        return file
    }

    /**
     * Fills a 92-point band across the page width, puts the title and reference below the brand
     * line, and returns 125 as the first body baseline. The paint colour is restored to dark text
     * before returning.
     */
    private fun header(c: Canvas, p: Paint, title: String, ref: String): Int {
        p.color = Color.rgb(5, 124, 175)
        c.drawRect(0f, 0f, W.toFloat(), 92f, p)
        p.color = Color.WHITE; p.textSize = 25f; p.isFakeBoldText = true
        c.drawText("AMB CARGO", 38f, 44f, p)
        p.textSize = 12f; p.isFakeBoldText = false
        c.drawText(title, 38f, 69f, p)
        c.drawText(ref, 430f, 69f, p)
        p.color = Color.rgb(31, 41, 55)
        return 125
    }

    /**
     * Draws at most 88 characters and returns y + 20 as the next baseline. Callers can subtract
     * from the result to tighten spacing.
     */
    private fun text(c: Canvas, p: Paint, x: Float, y: Int, value: String, size: Float, bold: Boolean = false): Int {
        p.color = Color.rgb(31, 41, 55); p.textSize = size; p.isFakeBoldText = bold
        c.drawText(value.take(88), x, y.toFloat(), p)
        return y + 20
    }

    /**
     * Two decimals using the default locale, so the decimal separator may differ by device; for
     * example, 12.5 with USD gives "USD 12.50".
     */
    private fun money(value: Double, currency: String) = "$currency ${"%.2f".format(value)}"
}

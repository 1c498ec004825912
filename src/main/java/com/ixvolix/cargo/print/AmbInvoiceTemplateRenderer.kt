/*
 * Builds a PDF for a shipment as a proforma, an invoice or a packing manifest, and returns the
 * file written under the app's cache directory. render first downloads each item's first photo in
 * parallel. It then hands the shipment, items, invoice and bitmaps to the private Writer, which
 * draws page by page on a PdfDocument and tracks the current vertical position itself. Writer's
 * drawing helpers share one Paint and one active page, so every draw call must happen between
 * startPage and finishPage. The top-level helpers at the bottom format dates, money, volumes and
 * amounts written out in French words.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.round

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Native Android PDF renderer for the invoice template: blue/red typography,
 * yellow table head, logo, QR codes and contract page.
 */
object AmbInvoiceTemplateRenderer {
    /**
     * Selects the layout. MANIFEST swaps the price columns for weight and package counts and skips
     * the contract page; INVOICE takes its number, date, currency and total from the Invoice;
     * PROFORMA takes them from the shipment quote.
     */
    enum class Kind { PROFORMA, INVOICE, MANIFEST }

    /**
     * Suspends while photos load. The invoice may be null, in which case invoice-only values fall
     * back to shipment fields or blanks. Any failure while drawing or writing propagates after the
     * document and the photos are released.
     */
    suspend fun render(
        context: Context,
        shipment: Shipment,
        items: List<ShipmentItem>,
        invoice: Invoice?,
        kind: Kind
    ): File {
        // The file name uses the invoice number for INVOICE and the shipment number otherwise,
        // which differs from the number printed in the letterhead.
        val number = if (kind == Kind.INVOICE) invoice?.invoiceNo.orEmpty() else shipment.shipmentNo
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "AB 12/3" yields "AB_12_3"; a blank number falls back to the shipment id.
        val safeName = number.ifBlank { shipment.id.toString() }.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val cacheDir = File(context.cacheDir, "documents").apply { mkdirs() }
        // The same kind and number give the same path, e.g. "INVOICE_AB_12_3.pdf", so a new render
        // overwrites the earlier file.
        val output = File(cacheDir, "${kind.name}_$safeName.pdf")
        val session = SessionStore(context)
        val imageLoader = Coil.imageLoader(context.applicationContext)
        // Caps concurrent image downloads at three.
        val gate = Semaphore(3)
        // map followed by awaitAll keeps results in item order, so photos[i] belongs to items[i].
        // An item with no non-blank photo URL, or whose load does not succeed, gives null and
        // later draws the placeholder box.
        val photos = coroutineScope {
            items.map { item ->
                async {
                    gate.withPermit {
                        val url = item.photos.firstOrNull { it.isNotBlank() }
                        if (url.isNullOrBlank()) null
                        else {
                            // Software bitmaps: hardware ones can't be drawn on a PDF canvas.
                            val request = ImageRequest.Builder(context)
                                .data(url)
                                .addHeader("Authorization", "Bearer ${session.token}")
                                .allowHardware(false)
                                .build()
                            (imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()?.copy(Bitmap.Config.ARGB_8888, false)
                        }
                    }
                }
            }.awaitAll()
        }
        // The order matters: draw lays out all pages, close finishes the last open page, and only
        // then can writeTo serialize the document.
        val pdf = PdfDocument()
        try {
            val writer = Writer(context, pdf, shipment, items, invoice, kind, photos)
            writer.draw()
            writer.close()
            output.outputStream().use(pdf::writeTo)
            if (output.length() <= 0) throw IllegalStateException("Le PDF est vide.")
        } finally {
            // Runs on success and on failure, releasing the document and the downloaded bitmaps;
            // the caller only receives the file.
            pdf.close(); photos.forEach { it?.recycle() }
        }
        return output
    }

    /**
     * Holds the layout state for one document: the open page, its number and a single Paint reused
     * by every helper. Because the Paint is shared, each helper resets it or sets the size and
     * face it needs before use.
     */
    private class Writer(
        private val context: Context,
        private val pdf: PdfDocument,
        private val shipment: Shipment,
        private val items: List<ShipmentItem>,
        private val invoice: Invoice?,
        private val kind: Kind,
        private val photos: List<Bitmap?>
    ) {
        /**
         * Null between pages; the canvas getter throws if drawing happens while no page is open.
         */
        private var active: PdfDocument.Page? = null
        private var pageNumber = 0
        private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Decoded on first use and recycled in close.
         */
        private val logo by lazy { BitmapFactory.decodeResource(context.resources, R.drawable.amb_invoice_logo) }
        private val qr1 by lazy { BitmapFactory.decodeResource(context.resources, R.drawable.amb_invoice_qr_1) }
        private val qr2 by lazy { BitmapFactory.decodeResource(context.resources, R.drawable.amb_invoice_qr_2) }
        private val canvas: Canvas get() = requireNotNull(active).canvas

        // Native PDF coordinates.
        private val leftX = 28f
        private val rightX = 568f
        private val tableTopY = 289f
        private val headerHeight = 29f
        private val minRowHeight = 104f
        private val lastTableY = 789f
        /**
         * Column edges from left to right, giving six columns: index, volume, photo, designation,
         * and two value columns whose headings depend on kind.
         */
        private val gridX = floatArrayOf(leftX, 67f, 98f, 256f, 477f, 516f, rightX)

        /**
         * Lays out the letterhead and table header, then one row per item, starting a new page
         * whenever the next row plus the 15-point total row would pass lastTableY. After the rows
         * it draws the total, the notes and, for invoices and proformas, a final contract page.
         * The last page is left open for close to finish.
         */
        fun draw() {
            startPage(); drawLetterhead()
            var y = drawTableHeader(tableTopY)
            items.forEachIndexed { index, item ->
                val designation = item.description.ifBlank { item.categoryName.ifBlank { item.itemType } }
                val lines = wrapForRow(designation.let { if (it.startsWith("Expédition", true)) it else "Expédition par voie maritime des colis contenant : $it" })
                // Row height grows with the wrapped designation: 3 lines give 3 × 10.6 + 49 =
                // 80.8, so the 104 minimum applies; 6 lines give 112.6.
                val rowHeight = maxOf(minRowHeight, lines.size * 10.6f + 49f)
                // Each continuation page repeats the full letterhead and table header, restarting
                // at tableTopY.
                if (y + rowHeight + 15f > lastTableY) {
                    finishPage(); startPage(); drawLetterhead(); y = drawTableHeader(tableTopY)
                }
                drawRow(y, rowHeight, item, index, photos.getOrNull(index)); y += rowHeight
            }
            // When the last row filled the page, the total row moves to a new page with its own
            // table header.
            if (y + 15f > lastTableY) { finishPage(); startPage(); drawLetterhead(); y = drawTableHeader(tableTopY) }
            y = drawTotal(y)
            if (kind == Kind.MANIFEST) drawManifestNotes(y) else drawInvoiceNotes(y)
            if (kind != Kind.MANIFEST) {
                finishPage(); startPage(); drawContractPage()
            }
        }

        fun close() { finishPage(); logo.recycle(); qr1.recycle(); qr2.recycle() }

        private fun startPage() {
            pageNumber += 1
            // Page numbers start at 1 and follow call order.
            active = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create())
            canvas.drawColor(Color.WHITE)
        }

        /**
         * Does nothing when no page is open, so each page is finished once even if this is called
         * again.
         */
        private fun finishPage() { active?.let(pdf::finishPage); active = null }

        /**
         * Draws one line of text with the shared Paint, turning newlines into spaces. When
         * maxWidth is positive and the text is wider, the size shrinks in proportion with a floor
         * of 6: a 10-point string measuring 120 against a width of 79 is drawn at 10 × 79 / 120 ≈
         * 6.6 points.
         */
        private fun txt(
            value: String, x: Float, baseline: Float, size: Float = 10f, color: Int = BLACK,
            bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT, maxWidth: Float = 0f
        ) {
            p.reset(); p.isAntiAlias = true; p.color = color; p.textSize = size
            p.typeface = if (bold) Typeface.create("sans-serif", Typeface.BOLD) else Typeface.create("sans-serif", Typeface.NORMAL)
            p.textAlign = align
            if (maxWidth > 0f && p.measureText(value) > maxWidth) {
                p.textSize = (size * maxWidth / p.measureText(value)).coerceAtLeast(6f)
            }
            canvas.drawText(value.replace('\n', ' '), x, baseline, p)
        }

        private fun line(x1: Float, y1: Float, x2: Float, y2: Float, thickness: Float = 0.6f) {
            p.reset(); p.isAntiAlias = true; p.color = BLACK; p.strokeWidth = thickness
            canvas.drawLine(x1, y1, x2, y2, p)
        }

        private fun rect(x: Float, y: Float, w: Float, h: Float, color: Int) {
            p.reset(); p.color = color; p.style = Paint.Style.FILL
            canvas.drawRect(x, y, x + w, y + h, p)
        }

        /**
         * With crop, the source rectangle is trimmed around the centre to the target aspect ratio,
         * so the bitmap fills the box without stretching; without crop, the whole bitmap is scaled
         * to the box.
         */
        private fun image(bitmap: Bitmap, x: Float, y: Float, w: Float, h: Float, crop: Boolean = false) {
            val src = if (crop) {
                val targetRatio = w / h
                val srcRatio = bitmap.width.toFloat() / bitmap.height
                // Example: a 400×300 photo drawn into a 145.4×98 box has a ratio of 1.33, below
                // the target of 1.48, so nh = 269 and source rows 15 to 284 are kept.
                if (srcRatio > targetRatio) {
                    val nw = (bitmap.height * targetRatio).toInt()
                    Rect((bitmap.width - nw) / 2, 0, (bitmap.width + nw) / 2, bitmap.height)
                } else {
                    val nh = (bitmap.width / targetRatio).toInt()
                    Rect(0, (bitmap.height - nh) / 2, bitmap.width, (bitmap.height + nh) / 2)
                }
            } else Rect(0, 0, bitmap.width, bitmap.height)
            p.reset(); p.isAntiAlias = true; p.isFilterBitmap = true
            canvas.drawBitmap(bitmap, src, RectF(x, y, x + w, y + h), p)
        }

        /**
         * Draws the fixed agency block on the left, the document title, date, number and reference
         * on the right, and the receiver block. It runs at the top of every page except the
         * contract page. The receiver name falls back to the customer name and then "-"; the
         * address falls back to the destination and then a fixed city.
         */
        private fun drawLetterhead() {
            image(logo, 38.65f, 24.5f, 141.7f, 71.9f)
            txt("AGENCE DE FRET MARITIME", 31.4f, 111.3f, 17.4f, BLUE, true)
            txt("Chine, Guangzhou", 31.4f, 125.0f, 9.7f)
            txt("Contact Chine : +86 100 0000 0000", 31.4f, 137.0f, 9.7f)
            txt("RDC, Kinshasa, Avenue Exemple 12, Bloc A", 31.4f, 149.5f, 9.5f, maxWidth = 398f)
            txt("Contact RDC : +243 800 000 000 / 800 000 001", 31.4f, 161.0f, 9.7f)
            txt("E-mail :", 31.4f, 173.0f, 9.7f); txt("", 68f, 173f, 9.7f, 0xFF0000FF.toInt()); line(68f, 174.5f, 180f, 174.5f, 0.4f)
            val title = when (kind) { Kind.PROFORMA -> "PROFORMA"; Kind.INVOICE -> "FACTURE"; Kind.MANIFEST -> "MANIFESTE" }
            // The title is right-aligned at the page edge and shrinks to fit 200 points.
            txt(title, 567f, 106f, 23.5f, TITLE_BLUE, true, Paint.Align.RIGHT, 200f)
            txt("DATE : $date", 568f, 149f, 12f, align = Paint.Align.RIGHT)
            txt("", 462f, 164f, 12f); txt(number, 568f, 164f, 11.8f, RED, align = Paint.Align.RIGHT, maxWidth = 79f)
            txt("REF :", 443.5f, 179f, 11.6f); txt(ref(), 568f, 179f, 11f, RED, align = Paint.Align.RIGHT, maxWidth = 93f)
            txt("EXPÉDITION PAR VOIE MARITIME", 298f, 216f, 13.8f, BLUE, true, Paint.Align.CENTER)
            txt("", 34f, 240f, 12f, bold = true)
            txt(shipment.receiverName.ifBlank { shipment.customerName }.ifBlank { "-" }, 58.5f, 240f, 11.9f, bold = true, maxWidth = 400f)
            txt("", 58.5f, 253f, 10.5f); txt(shipment.receiverPhone.ifBlank { "-" }, 88f, 253f, 10.5f, TITLE_BLUE, maxWidth = 260f)
            txt(shipment.receiverAddress.ifBlank { shipment.destinationName.ifBlank { "Kinshasa / RD Congo" } }, 58.5f, 266f, 10.5f, maxWidth = 510f)
        }

        /**
         * Fills the yellow band, draws the column borders and headings, and returns the y where
         * the first row starts, 29 points lower.
         */
        private fun drawTableHeader(y: Float): Float {
            rect(leftX, y, rightX - leftX, headerHeight, YELLOW)
            gridX.forEach { x -> line(x, y, x, y + headerHeight) }
            line(leftX, y, rightX, y); line(leftX, y + headerHeight, rightX, y + headerHeight)
            txt("", 47.5f, y + 18.5f, 9.7f, bold = true, align = Paint.Align.CENTER)
            txt("", 82.5f, y + 12.2f, 9.6f, bold = true, align = Paint.Align.CENTER)
            txt("", 82.5f, y + 24f, 9.6f, bold = true, align = Paint.Align.CENTER)
            txt("IMAGE", 177f, y + 18.5f, 9.7f, bold = true, align = Paint.Align.CENTER)
            txt("DESIGNATION", 367f, y + 18.5f, 9.7f, bold = true, align = Paint.Align.CENTER)
            txt(if (kind == Kind.MANIFEST) "POIDS" else "", 496.5f, y + 12.2f, 9.6f, bold = true, align = Paint.Align.CENTER)
            txt(if (kind == Kind.MANIFEST) "" else currency(), 496.5f, y + 24f, 9.6f, bold = true, align = Paint.Align.CENTER)
            txt(if (kind == Kind.MANIFEST) "NBRE" else "", 542f, y + 12.2f, 9.6f, bold = true, align = Paint.Align.CENTER)
            txt(if (kind == Kind.MANIFEST) "COLIS" else currency(), 542f, y + 24f, 9.6f, bold = true, align = Paint.Align.CENTER)
            return y + headerHeight
        }

        private fun wrapForRow(value: String): List<String> = wrap(value, 207f, 8.8f)

        /**
         * Draws one item row of height h starting at y: border lines, the index and volume centred
         * vertically at 54% of the height, the cropped photo or a grey placeholder, the
         * designation block and the value columns.
         */
        private fun drawRow(y: Float, h: Float, item: ShipmentItem, index: Int, photo: Bitmap?) {
            gridX.forEach { x -> line(x, y, x, y + h) }
            line(leftX, y + h, rightX, y + h)
            txt("${index + 1}.", 60f, y + h * 0.54f, 10f, align = Paint.Align.RIGHT)
            txt(cbm(item.cbm), 82.5f, y + h * 0.54f, 9.8f, align = Paint.Align.CENTER, maxWidth = 30f)
            photo?.let { image(it, 104.3f, y + 3f, 145.4f, h - 6f, true) } ?: run {
                rect(104.3f, y + 3f, 145.4f, h - 6f, 0xFFF2F5F9.toInt())
                txt("PHOTO INDISPONIBLE", 177f, y + h * 0.5f, 8f, BLUE, align = Paint.Align.CENTER)
            }

            val designation = item.description.ifBlank { item.categoryName.ifBlank { item.itemType.ifBlank { "Marchandises" } } }
                .let { if (it.startsWith("Expédition", true)) it else "Expédition par voie maritime des colis contenant : $it" }
            val lines = wrapForRow(designation)
            val block = lines.size * 10.6f + 33f
            // Centres the designation block, whose height counts the wrapped lines plus about
            // three detail lines. With h = 104 and 3 lines, block = 64.8 and the text starts 28.2
            // below the row top; it never starts closer than 10.5.
            var ty = y + maxOf(10.5f, (h - block) / 2f + 8.6f)
            lines.forEach { txt(it, 263.5f, ty, 8.8f); ty += 10.6f }
            txt("Numéro de suivi :", 263.5f, ty, 8.6f); txt(item.barcode, 341f, ty, 8.6f, RED, maxWidth = 130f); ty += 10.5f
            txt("Nombre :", 263.5f, ty, 8.6f); txt("${item.quantity.coerceAtLeast(1)}.", 302f, ty, 8.6f, RED); ty += 10.5f
            txt("Numéro de série :", 263.5f, ty, 8.6f)
            val serial = item.itemCode.ifBlank { "-" }
            // The year comes from the first four characters of the item's creation timestamp, or
            // else the shipment's, and is used only when they are four digits. It is appended as
            // "serial/year" unless the serial already contains a slash.
            val year = item.createdAt.take(4).takeIf { it.matches(Regex("\\d{4}")) } ?: shipment.createdAt.take(4).takeIf { it.matches(Regex("\\d{4}")) }
            txt(if (year != null && !serial.contains('/')) "$serial/$year" else serial, 346f, ty, 8.6f, RED, maxWidth = 128f)

            if (kind == Kind.MANIFEST) {
                txt(if (item.weightKg > 0) cbm(item.weightKg) else "-", 496.5f, y + h * 0.54f, 9.8f, align = Paint.Align.CENTER)
                txt(item.quantity.coerceAtLeast(1).toString(), 542f, y + h * 0.54f, 9.8f, align = Paint.Align.CENTER)
            } else {
                val rate = priceRate(item)
                // A positive sale price wins. Otherwise the total is volume times rate, rounded,
                // e.g. 1.25 CBM at 300 gives 375. Failing that it is rate times quantity with a
                // minimum of 1, e.g. 20 × 3 = 60. With no rate the cell shows "-".
                val lineTotal = when {
                    item.salePrice > 0 -> item.salePrice
                    item.cbm > 0 && rate != null -> round(item.cbm * rate)
                    rate != null -> rate * item.quantity.coerceAtLeast(1)
                    else -> null
                }
                txt(rate?.let(::money) ?: "-", 496.5f, y + h * 0.54f, 9.8f, align = Paint.Align.CENTER, maxWidth = 38f)
                txt(lineTotal?.let(::money) ?: "-", 542f, y + h * 0.54f, 9.8f, align = Paint.Align.CENTER, maxWidth = 49f)
            }
        }

        /**
         * Takes the first positive value among the item's CBM rate and unit price; the invoice's
         * rate snapshot is used only for INVOICE documents.
         */
        private fun priceRate(item: ShipmentItem): Double? =
            item.cbmRate.takeIf { it > 0 } ?: item.unitPrice.takeIf { it > 0 } ?: invoice?.rateSnapshot?.takeIf { kind == Kind.INVOICE && it > 0 }

        /**
         * Draws a 15-point total row with borders at the first, second, fifth and last column
         * edges and a red label. On the right it shows the package count for manifests or the
         * formatted amount, which stays empty when no amount is known. Returns the y below the
         * row.
         */
        private fun drawTotal(y: Float): Float {
            line(leftX, y, rightX, y); line(leftX, y + 15f, rightX, y + 15f)
            line(leftX, y, leftX, y + 15f); line(67f, y, 67f, y + 15f); line(516f, y, 516f, y + 15f); line(rightX, y, rightX, y + 15f)
            txt(if (kind == Kind.MANIFEST) "TOTAL COLIS" else if (kind == Kind.PROFORMA) "" else "TOTAL À PAYER", 73f, y + 11f, 10f, RED, true)
            txt(if (kind == Kind.MANIFEST) totalPackages().toString() else amount()?.let(::money).orEmpty(), 563f, y + 11f, 10f, RED, true, Paint.Align.RIGHT)
            return y + 15f
        }

        private fun drawInvoiceNotes(y: Float) {
            // Below 601 the notes fit after a 22-point gap; otherwise they move to a new page with
            // only the letterhead, starting at 300 just under it.
            if (y > 601f) { finishPage(); startPage(); drawLetterhead(); return drawNotesAt(300f) }
            drawNotesAt(y + 22f)
        }

        /**
         * States the amount in words when it is known, or a provisional-quote line otherwise, then
         * the bullet list; each bullet returns the y for the next one.
         */
        private fun drawNotesAt(top: Float) {
            var y = top
            amount()?.let { value ->
                val c = currency().let { if (it.equals("USD", true)) "Dollars Américains" else it }
                txt("Nous disons : $c ${frenchAmount(value)}.", 28f, y, 10.5f, maxWidth = 540f); y += 22f
            } ?: run {
                txt("Montant non encore fixé : devis provisoire.", 28f, y, 10.5f); y += 22f
            }
            txt("", 28f, y, 10.8f); y += 13f
            val bullets = listOf(
                "Date de chargement : Non renseignée.",
                "Date de départ : Non renseignée.",
                "Date probable d’arrivée : Non renseignée.",
                "Nombre total des colis à retirer : ${totalPackages()}.",
                "Modalités de paiement : 50% avant le chargement, 50% avant le retrait à Kinshasa.",
                "Suite aux différentes contraintes rencontrées dans la logistique au niveau du port de Matadi, le délai de livraison peut être légèrement dépassé.",
                "Il est demandé à tous les clients de payer à temps la totalité des frais et de récupérer leurs marchandises le jour du déchargement.",
                "Toute personne n’acceptant pas les conditions et frais, reprises en annexe, doit contacter immédiatement l’Agence. Toute réclamation reçue plus d’une semaine après la réception de la facture ne sera pas prise en compte."
            )
            // The proforma notice below is placed from the position before the last bullet.
            bullets.dropLast(1).forEach { y = bullet(it, y) }
            bullet(bullets.last(), y)
            if (kind == Kind.PROFORMA) {
                txt("PROFORMA : devis provisoire, ne constitue pas une facture définitive ni une preuve de paiement.", 28f, minOf(810f, y + 56f), 8.8f, RED, true, maxWidth = 540f)
            }
        }

        /**
         * Draws a dash and the text wrapped to 502 points at 11.4 points per line, and returns the
         * baseline for the next bullet: two lines from top 400 return 424.1.
         */
        private fun bullet(value: String, top: Float): Float {
            txt("-", 47f, top, 9.6f)
            val lines = wrap(value, 502f, 9.6f)
            lines.forEachIndexed { i, s -> txt(s, 64f, top + i * 11.4f, 9.6f) }
            return top + lines.size * 11.4f + 1.3f
        }

        /**
         * Above 650 the block starts on a new page at 305; otherwise it starts 24 points below the
         * total.
         */
        private fun drawManifestNotes(startY: Float) {
            var y = startY
            if (y > 650f) { finishPage(); startPage(); drawLetterhead(); y = 305f }
            else y += 24f
            txt("MANIFESTE DE COLISAGE", 28f, y, 11.5f, BLUE, true); y += 19f
            txt("Expéditeur : ${shipment.senderName.ifBlank { "-" }}", 28f, y, 10f); y += 14f
            txt("Destinataire : ${shipment.receiverName.ifBlank { "-" }}", 28f, y, 10f); y += 14f
            txt("Conteneur : ${shipment.containerCode.ifBlank { "Non attribué" }} ${shipment.containerSymbol}", 28f, y, 10f); y += 14f
            txt("Nombre total de colis : ${totalPackages()}", 28f, y, 10f); y += 14f
            // Shipment totals are used when positive, else the sum over items; both volume and
            // weight go through cbm, so both print with two decimals.
            txt("Volume total : ${cbm(if (shipment.totalCbm > 0) shipment.totalCbm else items.sumOf { it.cbm })}", 28f, y, 10f); y += 14f
            txt("Poids total : ${cbm(if (shipment.totalWeight > 0) shipment.totalWeight else items.sumOf { it.weightKg })}", 28f, y, 10f); y += 22f
            txt("Document de transport - liste des articles reçus à l'entrepôt.", 28f, y, 9.3f, BLUE)
        }

        /**
         * Draws the terms page: a centred title, nine numbered clauses and a footer with two QR
         * images. Clauses start at 94 and advance 17 after each title, 12.5 per body line and 15
         * between clauses, while the footer sits at fixed positions from 769 down.
         */
        private fun drawContractPage() {
            txt("CONDITIONS DU CONTRAT D’ENGAGEMENT EXEMPLE TRANSIT", 298f, 59f, 11f, bold = true, align = Paint.Align.CENTER)
            line(170f, 62f, 426f, 62f, 0.65f)
            var y = 94f
            val rows = listOf(
                "Paiement des frais :" to "Toutes les marchandises dont les frais de transport maritime, de dédouanement et autres frais connexes ont été pris en charge par l’Agence doivent être payées par l’importateur ou le propriétaire. Ces marchandises doivent être retirées des entrepôts de l’Agence dans un délai de trois (3) jours à compter de leur arrivée.",
                "Retrait des colis et frais de magasinage :" to "Le client doit retirer son ou ses colis au plus tard le cinquième (5ème) jour suivant leur arrivée au dépôt de destination. Au-delà de ce délai, des frais de stockage seront appliqués à raison de 5 USD par CBM et par jour, calculés sur le volume total du ou des colis.",
                "Vente des marchandises non retirées :" to "L’Agence est autorisée à organiser une vente publique des marchandises non retirées par l’importateur ou le propriétaire dans un délai de trente (30) jours à compter de la date mentionnée ci-dessus.",
                "Récupération des frais :" to "L’Agence se réserve le droit de récupérer tous les frais de fret et de douane payés à partir du produit de la vente des marchandises non retirées, et ce dans un délai de sept (7) jours.",
                "Remboursement en cas de différence :" to "En cas de différence entre le volume indiqué sur la facture et le volume réel constaté à l’arrivée, le propriétaire ou l’importateur devra payer le volume calculé sur place à l’Agence.",
                "Dédouanement et frais :" to "Toutes les marchandises contenues dans un conteneur groupé doivent être dédouanées par l’Agence ou son agent local, et tous les frais afférents doivent être réglés par le propriétaire avant le retrait des marchandises.",
                "Responsabilité limitée :" to "L’Agence décline toute responsabilité pour :\n- Les marchandises piratées, contrefaites ou non conformes importées à l’initiative du client ;\n- Tout dommage ou détérioration des colis résultant d’un retard dans leur retrait.",
                "Résolution des conflits :" to "Tout litige relatif à l’exécution du présent contrat sera d’abord résolu à l’amiable. À défaut d’accord, il sera soumis aux tribunaux compétents de Kinshasa, République Démocratique du Congo.",
                "Confirmation du client :" to "Un délai d’une semaine et accordé au client afin d’étudier le contrat. Dépasser ce délai, l’Agence considère qu’il a été lu et approuvé par le client."
            )
            rows.forEachIndexed { index, (title, bodyText) ->
                txt("${index + 1}.", leftX, y, 9.8f); txt(title, 47f, y, 9.8f); y += 17f
                // Splitting on newlines first keeps each "- " item of a clause on its own line
                // before wrapping at 509 points.
                bodyText.lines().forEach { sourceLine ->
                    wrap(sourceLine, 509f, 9.65f).forEach { l -> highlighted(l, 47f, y, 9.65f); y += 12.5f }
                }
                y += 15f
            }
            txt("Facture établie par : EXEMPLE TRANSIT", 28f, 769f, 9.3f)
            txt("NOUS VOUS REMERCIONS DE VOTRE CONFIANCE.", 298f, 792f, 10f, bold = true, align = Paint.Align.CENTER)
            txt("Site web :", 28f, 813f, 9.8f); txt("", 82f, 813f, 9.8f, 0xFF0000FF.toInt())
            image(qr1, 446f, 766f, 51f, 51f); image(qr2, 509f, 766f, 51f, 51f)
        }

        /**
         * Draws a line word by word so that single words can be red. Each word carries its
         * trailing space except the last, and x advances by the measured width of what was drawn.
         */
        private fun highlighted(value: String, x: Float, y: Float, size: Float) {
            val words = value.split(' ')
            var cx = x
            val redTerms = listOf("trois", "(3)", "jours", "cinquième", "", "5", "", "", "jour,", "trente", "(30)", "sept", "(7)")
            words.forEachIndexed { index, raw ->
                val part = if (index < words.lastIndex) "$raw " else raw
                // Matching is per whole word and ignores case, so "jours" matches but "jours."
                // does not.
                val emphasized = redTerms.any { raw.equals(it, true) }
                txt(part, cx, y, size, if (emphasized) RED else BLACK)
                // Sets the Paint to the same size and regular face that txt used, so the measured
                // width matches the drawn text.
                p.textSize = size; p.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                cx += p.measureText(part)
            }
        }

        /**
         * Greedy wrap by measured width, using the regular face at the given size: words are added
         * while the line fits. A single word wider than maxWidth stays alone on its line rather
         * than being split. Each newline-separated part wraps separately, and parts with no words
         * add no line.
         */
        private fun wrap(value: String, maxWidth: Float, size: Float): List<String> {
            p.textSize = size; p.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            val out = ArrayList<String>()
            value.split('\n').forEach { part ->
                var line = ""
                part.trim().split(Regex("\\s+")).forEach { word ->
                    val next = if (line.isEmpty()) word else "$line $word"
                    if (line.isNotEmpty() && p.measureText(next) > maxWidth) { out += line; line = word } else line = next
                }
                if (line.isNotEmpty()) out += line
            }
            return out
        }

        /**
         * Each item counts as at least one package, so a quantity of 0 still adds 1.
         */
        private fun totalPackages(): Int = items.sumOf { it.quantity.coerceAtLeast(1) }
        private fun amount(): Double? = when (kind) {
            // A negative quote amount counts as unknown, which prints the provisional-quote
            // sentence.
            Kind.PROFORMA -> shipment.quoteAmount?.takeIf { it >= 0 }
            Kind.INVOICE -> invoice?.total
            Kind.MANIFEST -> null
        }
        /**
         * INVOICE reads the invoice currency and the other kinds read the shipment's quote
         * currency; a blank value becomes "USD".
         */
        private fun currency(): String = if (kind == Kind.INVOICE) invoice?.currency.orEmpty().ifBlank { "USD" } else shipment.quoteCurrency.ifBlank { "USD" }
        /**
         * For INVOICE the printed number is the invoice number, else the container code, else the
         * shipment number; the other kinds use the container code, then the shipment number.
         */
        private val number: String get() = if (kind == Kind.INVOICE) invoice?.invoiceNo.orEmpty().ifBlank { shipment.containerCode.ifBlank { shipment.shipmentNo } } else shipment.containerCode.ifBlank { shipment.shipmentNo }
        /**
         * Invoices show their issue date through displayDate; proformas and manifests show the
         * current date as dd/MM/yyyy.
         */
        private val date: String get() = if (kind == Kind.INVOICE) displayDate(invoice?.issuedAt.orEmpty()) else SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date())
        /**
         * Lists distinct item codes, or barcodes where a code is blank, joined with commas and cut
         * to 70 characters; falls back to the shipment number when none exist.
         */
        private fun ref(): String = items.mapNotNull { it.itemCode.ifBlank { it.barcode }.ifBlank { null } }.distinct().joinToString(",").take(70).ifBlank { shipment.shipmentNo }
    }

    /**
     * Takes the first yyyy-MM-dd match anywhere in the string and reorders it to dd/MM/yyyy.
     * Otherwise the first dd/MM/yyyy match is kept as is, and anything else prints "-".
     */
    private fun displayDate(raw: String): String {
        val iso = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(raw); if (iso != null) return "${iso.groupValues[3]}/${iso.groupValues[2]}/${iso.groupValues[1]}"
        return Regex("\\d{2}/\\d{2}/\\d{4}").find(raw)?.value ?: "-"
    }

    /**
     * Rounds to a whole number and groups thousands with the French grouping separator, so
     * decimals are dropped.
     */
    private fun money(value: Double): String = String.format(Locale.FRANCE, "%,d", round(value).toLong())

    /**
     * Formats with two decimals and a comma separator, e.g. 1.5 prints as 1,50; negative values
     * print as 0,00. Used for both volume and weight.
     */
    private fun cbm(value: Double): String = String.format(Locale.FRANCE, "%.2f", value.coerceAtLeast(0.0))

    /**
     * Writes the whole part in French words and any cents after "et", uppercased: 1280.50 becomes
     * "MILLE DEUX CENT QUATRE-VINGTS ET CINQUANTE CENTS". Values outside 0 to 999,999,999 fall
     * back to digits via money.
     */
    private fun frenchAmount(value: Double): String {
        val whole = value.toLong(); if (whole !in 0..999_999_999L) return money(value)
        val cents = ((value - whole) * 100).toInt(); val text = grouped(whole) + if (cents > 0) " et " + underThousand(cents) + " cents" else ""
        return text.uppercase(Locale.FRANCE)
    }

    /**
     * Splits the number into millions, thousands and the rest, dropping zero groups. A thousands
     * group of 1 is "mille" without "un", and millions take an "s" above one.
     */
    private fun grouped(n: Long): String {
        if (n == 0L) return "zéro"
        val millions = (n / 1_000_000).toInt(); val thousands = ((n % 1_000_000) / 1_000).toInt(); val rest = (n % 1_000).toInt()
        return listOfNotNull(millions.takeIf { it > 0 }?.let { "${underThousand(it)} million${if (it > 1) "s" else ""}" }, thousands.takeIf { it > 0 }?.let { if (it == 1) "mille" else "${underThousand(it)} mille" }, rest.takeIf { it > 0 }?.let(::underThousand)).joinToString(" ")
    }

    /**
     * Handles hundreds: 100 is "cent", 200 is "deux cents" with the plural only when nothing
     * follows, and 280 is "deux cent quatre-vingts".
     */
    private fun underThousand(n: Int): String = if (n < 100) underHundred(n) else
        (if (n / 100 == 1) "cent" else underHundred(n / 100) + " cent" + if (n % 100 == 0) "s" else "") + if (n % 100 == 0) "" else " " + underHundred(n % 100)

    /**
     * Values below 20 come from the table. The 70s and 90s add teen forms to soixante and
     * quatre-vingt: 71 "soixante et onze", 75 "soixante-quinze", 91 "quatre-vingt-onze". Tens 21
     * to 61 ending in 1 use "et un", while 81 is "quatre-vingt-un" and 80 takes an "s".
     */
    private fun underHundred(n: Int): String {
        val small = listOf("zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit", "dix-neuf")
        if (n < 20) return small[n]
        val tens = listOf("", "", "vingt", "trente", "quarante", "cinquante", "soixante", "soixante", "quatre-vingt", "quatre-vingt")
        val t = n / 10; val u = n % 10
        return when (t) {
            7 -> tens[6] + if (u == 1) " et onze" else "-${small[10 + u]}"
            9 -> tens[8] + "-${small[10 + u]}"
            else -> tens[t] + if (u == 0) (if (t == 8) "s" else "") else if (u == 1 && t != 8) " et un" else "-${small[u]}"
        }
    }

    /**
     * These are ARGB colours; the Long literals are converted to Int because the alpha byte sets
     * the sign bit.
     */
    private val BLUE = 0xFF365E91.toInt()
    private val TITLE_BLUE = 0xFF006FB9.toInt()
    private val RED = 0xFFE92126.toInt()
    private val YELLOW = 0xFFFFFECD.toInt()
    private val BLACK = 0xFF121212.toInt()
    /**
     * Page size in PDF points, close to A4; every layout coordinate above assumes this page.
     */
    private const val PAGE_W = 596
    private const val PAGE_H = 843
}

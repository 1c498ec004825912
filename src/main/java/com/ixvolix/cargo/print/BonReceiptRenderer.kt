/*
 * Lays out a bilingual goods-receipt slip on a fixed 384-unit design canvas and turns it into
 * either a colour preview bitmap or a pure black-and-white thermal-printer bitmap. drawContent
 * runs one Drawer pass that moves a vertical cursor down section by section. The same pass runs
 * twice: first in measuring mode to find the height, then to paint onto a canvas scaled from the
 * design width to the target width. The printer path renders at three times the print width,
 * downsamples, thresholds, redraws the QR modules with hard edges at scaled positions, and
 * thresholds again. Texts, QR links and logo come from BonReceiptSettingsStore.current, which is
 * read again on each pass.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.ixvolix.cargo.core.BonReceiptSettings
import com.ixvolix.cargo.core.BonReceiptSettingsStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

object BonReceiptRenderer {
    /**
     * Equals MM58's print width and the design width, and render() dispatches on it.
     */
    const val PAPER_WIDTH_PX = 384
    /**
     * Three times the design width, the same as MM58's preview width.
     */
    const val PREVIEW_WIDTH_PX = 1152

    /**
     * Blank receivedBy prints as a dash, and blank issuedAt falls back to the shipment's own
     * timestamps in drawReceivingMeta.
     */
    data class Data(
        val shipment: Shipment,
        val items: List<ShipmentItem>,
        val receivedBy: String = "",
        val issuedAt: String = ""
    )

    /**
     * Every coordinate in Drawer is in these units. renderColorBitmap scales the canvas by width /
     * 384, so 1152 gives scale 3 and 576 gives 1.5.
     */
    private const val DESIGN_WIDTH_PX = 384
    /**
     * The margins leave 8 units on each side, so CONTENT_WIDTH is 368, which is exactly the sum of
     * the goods-table column widths.
     */
    private const val LEFT = 8f
    private const val RIGHT = 376f
    private const val CONTENT_WIDTH = RIGHT - LEFT

    /** Colour preview rendered at the paper spec's preview width. */
    fun renderPreview(context: Context, data: Data, paperSpec: PaperSpec = PaperSpec.MM58): Bitmap =
        renderColorBitmap(context, data, paperSpec.previewWidthPx, printerInk = false)

    /** Prepare a thermal-printer bitmap and preserve QR modules exactly. */
    fun renderForPrinter(context: Context, data: Data, paperSpec: PaperSpec = PaperSpec.MM58): Bitmap {
        // Render at three times the print width, then scale down to the printer width.
        val highResolutionWidth = paperSpec.printWidthPx * 3
        // One-element out-parameter that lets drawContent return the QR row's top, in design
        // units, alongside the height.
        val qrTop = FloatArray(1)
        val source = renderColorBitmap(context, data, highResolutionWidth, printerInk = true, qrTop = qrTop)
        // Bilinear downscale by three. For example, a 1152×3000 render becomes 384×1000, with the
        // height rounded up and kept at least 1.
        val printerBitmap = try {
            Bitmap.createScaledBitmap(
                source,
                paperSpec.printWidthPx,
                kotlin.math.ceil(source.height / 3.0).toInt().coerceAtLeast(1),
                true
            )
        } finally {
            // Runs even if scaling throws, so the large intermediate bitmap is always released.
            source.recycle()
        }

        // The downscale leaves grey edges, so this pass makes every pixel pure black or white
        // before the QR overlay.
        toMonochromeInPlace(printerBitmap)
        // For example, MM80 gives 576 / 384 = 1.5, so the QR size 164 becomes 246 px and the left
        // positions 16 and 204 become 24 and 306.
        val overlayScale = paperSpec.printWidthPx / DESIGN_WIDTH_PX.toFloat()
        // Resampling blurs the QR modules, so they are drawn again without anti-aliasing at the
        // scaled row, which covers the blurred copies.
        overlayNativeQrCodes(
            printerBitmap,
            (qrTop[0] * overlayScale).toInt(),
            overlayScale,
            BonReceiptSettingsStore.current(context)
        )
        // Threshold again after drawing the QR modules.
        return toMonochromeInPlace(printerBitmap)
    }

    /** 1152 px renders the preview, 384 px the 58 mm printer bitmap. */
    fun render(context: Context, data: Data, outputWidthPx: Int = DESIGN_WIDTH_PX): Bitmap =
        when (outputWidthPx) {
            // Always uses the MM58 spec. The default argument of 384 therefore produces a printer
            // bitmap, not a preview.
            PAPER_WIDTH_PX -> renderForPrinter(context, data)
            PREVIEW_WIDTH_PX -> renderPreview(context, data)
            else -> throw IllegalArgumentException("BON width must be 384 or 1152 px")
        }

    /**
     * Shared by both outputs. Only the width and the logo ink mode differ, and the measured height
     * is scaled by the same factor as the drawing.
     */
    private fun renderColorBitmap(
        context: Context,
        data: Data,
        width: Int,
        printerInk: Boolean,
        qrTop: FloatArray? = null
    ): Bitmap {
        val scale = width.toFloat() / DESIGN_WIDTH_PX.toFloat()
        // For example, a content height of 1400 units at width 1152 gives a 4200 px tall bitmap.
        val height = kotlin.math.ceil(measureHeight(context, data) * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts transparent, so it is filled with white to give the
        // preview opaque paper.
        canvas.drawColor(Color.WHITE)
        // save and restore keep the scale confined to this single drawing pass.
        canvas.save()
        canvas.scale(scale, scale)
        drawContent(context, data, canvas, measuring = false, blackPrinterLogo = printerInk, qrTop = qrTop)
        canvas.restore()
        return bitmap
    }

    /**
     * Runs the full layout on a 1×1 throwaway canvas, so draws are clipped. It returns the final
     * cursor rounded up, never below 1. In this mode the logo and the QR modules are skipped.
     */
    fun measureHeight(context: Context, data: Data): Float {
        val probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        return try { drawContent(context, data, Canvas(probe), measuring = true).ceilF().coerceAtLeast(1f) }
        finally { probe.recycle() }
    }

    /**
     * Draws in design units without any scaling or black-ink logo conversion. The caller's canvas
     * transform decides the output size.
     */
    fun drawOnCanvas(context: Context, data: Data, canvas: Canvas) {
        drawContent(context, data, canvas, measuring = false)
    }

    /**
     * Each step reads and advances the shared cursor d.y, so reordering or removing a call moves
     * everything below it. The return value is the content height in design units.
     */
    private fun drawContent(
        context: Context,
        data: Data,
        canvas: Canvas,
        measuring: Boolean,
        blackPrinterLogo: Boolean = false,
        qrTop: FloatArray? = null
    ): Float {
        // A fresh Drawer is created per call, so the cursor always starts at 10 and qrTop at 0.
        val d = Drawer(context, canvas, measuring, blackPrinterLogo, BonReceiptSettingsStore.current(context))
        d.drawHeader()
        d.dashedRule()
        d.drawTitle(data.shipment.shipmentNo)
        d.drawShipmentBarcode(data.shipment.shipmentNo)
        d.dashedRule()
        d.drawCustomer(data.shipment)
        d.drawTypeChecks(data.items)
        d.drawGoodsTable(data.items.toReceiptRows())
        d.drawReceivingMeta(data)
        d.drawSignatures()
        d.drawLargeQrCodes()
        d.dashedRule()
        d.drawLegalNotice()
        d.space(12f)
        // Filled only when the caller passes an array, as renderForPrinter does.
        qrTop?.set(0, d.qrTop)
        return d.y
    }
    /**
     * Holds the layout cursor and a single Paint that every helper mutates. Each helper therefore
     * sets the colour, style and size it needs instead of relying on a previous call.
     */
    private class Drawer(
        private val context: Context,
        private val canvas: Canvas,
        private val measuring: Boolean,
        private val blackPrinterLogo: Boolean,
        private val settings: BonReceiptSettings
    ) {
        private val normal = Typeface.create("sans-serif", Typeface.NORMAL)
        private val bold = Typeface.create("sans-serif", Typeface.BOLD)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = normal
            style = Paint.Style.FILL
        }

        /**
         * The public read-only cursor. drawContent returns its final value as the measured height.
         */
        var y = 10f
            private set

        /**
         * Stays 0 unless drawLargeQrCodes runs.
         */
        var qrTop = 0f
            private set

        fun space(height: Float) { y += height }

        /**
         * Reserves a 198×96 logo box and then jumps to 101 units below its top, whether the logo
         * or the fallback name is drawn. Both cases therefore give the same height.
         */
        fun drawHeader() {
            val logoTop = y
            // In measuring mode the bitmap helper returns true without drawing, so the fallback
            // text is never drawn then. This does not change the height.
            if (!drawResourceBitmapCentered("amb_cargo_logo", logoTop, maxWidth = 198f, maxHeight = 96f)) {
                drawCenteredFitted(settings.company_name, logoTop + 46f, 34f, 20f, bold = true)
            }
            y = logoTop + 101f
            centeredLine(settings.service_line_1, 15.4f, bold = true, gap = 21f)
            centeredLine(settings.service_line_2, 15.2f, bold = true, gap = 21f)
            centeredLine(settings.phone_1, 14.5f, bold = false, gap = 20f)
            centeredLine(settings.phone_2, 14.5f, bold = false, gap = 20f)
            centeredLine(settings.address_cn, 13.2f, bold = false, gap = 19f)
            centeredLine(settings.address_line_1, 12.2f, bold = false, gap = 19f)
            centeredLine(settings.address_line_2, 12.5f, bold = false, gap = 19f)
            space(4f)
            centeredLine(settings.french_service, 16f, bold = true, gap = 26f)
            space(6f)
        }

        fun drawTitle(invoice: String) {
            space(8f)
            centeredLine("收 货 单", 29f, bold = true, gap = 37f)
            centeredLine("BON DE RÉCEPTION", 23f, bold = true, gap = 31f)
            centeredLine("BILL OF RECEIVED GOODS", 14.4f, bold = true, gap = 22f)
            space(3f)
            // A blank shipment number prints as "No. —".
            val number = "No. ${invoice.ifBlank { "—" }}"
            centeredLine(number, 17f, bold = true, gap = 26f)
            space(7f)
        }

        /**
         * A blank number skips the barcode and its 69-unit slot entirely. The trimmed value is
         * drawn in a box 364 wide and 58 high, inset 2 units.
         */
        fun drawShipmentBarcode(shipmentNo: String) {
            if (shipmentNo.isBlank()) return
            Code128BarcodeRenderer.draw(canvas, shipmentNo.trim(), LEFT + 2f, y + 3f, CONTENT_WIDTH - 4f, 58f)
            y += 69f
        }

        fun drawCustomer(shipment: Shipment) {
            // The customer falls back to the sender name, then to a dash. The destination falls
            // back to the value inferred from the receiver address, then to a dash.
            val customer = shipment.customerName.ifBlank { shipment.senderName }.ifBlank { "—" }
            val phone = shipment.senderPhone.ifBlank { "—" }
            val raw = shipment.destinationName.ifBlank { inferDestination(shipment.receiverAddress) }.ifBlank { "—" }
            // Adds the fixed label prefix unless the text already starts with it, ignoring case. A
            // dash is left bare.
            val port = if (raw == "—" || raw.startsWith("NORTHWIND FREIGHT", ignoreCase = true)) raw else "NORTHWIND FREIGHT $raw"
            field("客户 / Name of Customer", customer)
            field("客户电话 / Phone", phone)
            field("目的地 / Port", port)
            space(3f)
        }

        /**
         * Types are trimmed and lowercased, and several boxes can be ticked at once. For example,
         * "Car" and " tiles" tick Tile and Vehicle. No items ticks Regular, while only unknown
         * types tick nothing.
         */
        fun drawTypeChecks(items: List<ShipmentItem>) {
            val types = items.map { it.itemType.trim().lowercase() }.toSet()
            val regular = types.isEmpty() || types.any { it == "general" || it == "regular" }
            val tile = types.any { it == "cement_tile" || it == "tile" || it == "tiles" }
            val vehicle = types.any { it == "car" || it == "vehicle" }
            drawText("收货类型 / Type", LEFT, y + 19f, 13.8f, bold = true)
            checkbox(152f, y + 3f, regular, "Regular")
            checkbox(238f, y + 3f, tile, "Tile")
            checkbox(304f, y + 3f, vehicle, "Vehicle")
            y += 33f
        }

        fun drawGoodsTable(rows: List<GoodsRow>) {
            // The widths add up to 368, the content width, so the last divider falls on the right
            // margin.
            val w = floatArrayOf(124f, 73f, 38f, 46f, 87f)
            val headerH = 46f
            drawTableGrid(y, w, headerH)
            var x = LEFT
            headerCell("货物名称", "Article", x, w[0], y); x += w[0]
            headerCell("货物类型", "Type", x, w[1], y); x += w[1]
            headerCell("数量", "Qty", x, w[2], y); x += w[2]
            headerCell("单位", "Unit", x, w[3], y); x += w[3]
            headerCell("备注", "Ref.", x, w[4], y)
            y += headerH

            if (rows.isEmpty()) {
                val empty = 47f
                drawTableGrid(y, w, empty)
                drawCenteredFitted("No received items", y + 29f, 13f, 10f)
                y += empty
            } else {
                rows.forEach { row ->
                    val artH = wrappedHeight(row.article, 114, 14.4f, true)
                    val typeH = wrappedHeight(row.type, 65, 13.2f, false)
                    val refH = wrappedHeight(row.reference, 79, 13.2f, false)
                    // The tallest wrapped cell plus 17, with a minimum of 49. For example, an
                    // article 51 units tall gives a 68-unit row.
                    val rowH = maxOf(49f, maxOf(artH, typeH, refH) + 17f)
                    drawTableGrid(y, w, rowH)
                    var cx = LEFT
                    drawWrapped(row.article, cx + 5f, y + 8f, 114, 14.4f, true); cx += w[0]
                    drawWrapped(row.type, cx + 4f, y + 8f, 65, 13.2f, false, Layout.Alignment.ALIGN_CENTER); cx += w[1]
                    // Quantity and unit stay on one line and shrink to fit their narrow columns
                    // instead of wrapping.
                    drawCellText(row.quantity, cx, w[2], y, rowH, 15f); cx += w[2]
                    drawCellText(row.unit, cx, w[3], y, rowH, 12.6f); cx += w[3]
                    drawWrapped(row.reference, cx + 4f, y + 8f, 79, 13.2f, false)
                    y += rowH
                }
            }
            space(13f)
        }

        /**
         * The supplier falls back from sender name to customer name. The same value is printed
         * again as DELIVERED BY.
         */
        fun drawReceivingMeta(data: Data) {
            val shipment = data.shipment
            val supplier = shipment.senderName.ifBlank { shipment.customerName }.ifBlank { "—" }
            val phone = shipment.senderPhone.ifBlank { "—" }
            val receiver = data.receivedBy.ifBlank { "—" }
            lineField("供应商 / SUPPLIER", supplier)
            lineField("电话 / TEL NO.", phone)
            lineField("经手人 / RECEIVER", receiver)
            lineField("送货员 / DELIVERED BY", supplier)
            space(3f)
            // The note wraps across the content width minus 4, and the cursor moves down by its
            // height plus 11.
            val noteH = drawWrapped(settings.receiving_note, LEFT + 2f, y, (CONTENT_WIDTH - 4f).toInt(), 12.1f, false)
            y += 11f + noteH
            // The date is taken from issuedAt, then receivingCompletedAt, then createdAt.
            val date = formatDate(data.issuedAt.ifBlank { shipment.receivingCompletedAt }.ifBlank { shipment.createdAt })
            lineField("日期 / DATE", date)
            space(4f)
        }

        /**
         * Two captioned columns meeting near x 198, each with an underline 51 units below the
         * cursor.
         */
        fun drawSignatures() {
            centeredInArea("客户签名 / Customer Signature", LEFT, 180f, y + 15f, 11.9f)
            centeredInArea("经手人签名 / Receiver Signature", 198f, 178f, y + 15f, 11.9f)
            line(14f, y + 51f, 180f, y + 51f, 0.9f)
            line(204f, y + 51f, RIGHT - 6f, y + 51f, 0.9f)
            y += 64f
        }

        /**
         * The sizes and the left edges 16 and 204 must match the literals in overlayNativeQrCodes,
         * or the printer overlay lands off the drawn captions.
         */
        fun drawLargeQrCodes() {
            val size = 164
            val left = 16
            val right = 204
            val top = y + 6f
            // Also recorded during the measuring pass, but renderForPrinter reads only the
            // painting pass's value.
            qrTop = top
            drawQr(ReceiptQrCode.encode(settings.wechat_url), left, top.toInt(), size, "WeChat")
            drawQr(ReceiptQrCode.encode(settings.whatsapp_url), right, top.toInt(), size, "WhatsApp")
            y = top + size + 28f
            space(5f)
        }

        /**
         * Modules are skipped while measuring, but the caption is still laid out. Its baseline
         * sits 21 units below the square.
         */
        private fun drawQr(matrix: Array<BooleanArray>, left: Int, top: Int, size: Int, caption: String) {
            if (!measuring) drawQrModules(canvas, matrix, left, top, size)
            drawCenteredFitted(caption, top + size + 21f, 16.2f, 12f, bold = true, centerX = left + size / 2f)
        }

        fun drawLegalNotice() {
            // Each wrapped block moves the cursor by its own height plus a fixed gap, so long
            // legal texts grow the receipt.
            space(9f)
            val cnHeight = drawWrapped(settings.legal_cn, LEFT + 4f, y, (CONTENT_WIDTH - 8f).toInt(), 12.2f, false, Layout.Alignment.ALIGN_CENTER)
            y += 9f + cnHeight
            val enHeight = drawWrapped(settings.legal_en, LEFT + 4f, y, (CONTENT_WIDTH - 8f).toInt(), 12f, false, Layout.Alignment.ALIGN_CENTER)
            y += 7f + enHeight
        }

        /**
         * Draws a 6-unit dash every 11 units, clamped at RIGHT. From x 8 that makes 34 dashes, the
         * last running from 371 to 376. It then advances 6.
         */
        fun dashedRule() {
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 1f
            var x = LEFT
            while (x < RIGHT) {
                canvas.drawLine(x, y, (x + 6f).coerceAtMost(RIGHT), y, paint)
                x += 11f
            }
            space(6f)
        }

        /**
         * The baseline sits 4 units above the bottom of a slot gap units tall, and the text
         * shrinks to no less than 10.7.
         */
        private fun centeredLine(value: String, size: Float, bold: Boolean, gap: Float) {
            drawCenteredFitted(value, y + gap - 4f, size, 10.7f, bold)
            y += gap
        }

        /**
         * A label fitted to 151 units, a colon at 163, and a bold wrapped value 200 wide from x
         * 176. The row is at least 32 units or the value height plus 9.
         */
        private fun field(label: String, value: String) {
            drawTextFitted(label, LEFT, y + 18f, 12.9f, 11f, 151f)
            drawText(":", 163f, y + 18f, 12.8f)
            val h = drawWrapped(value, 176f, y + 2f, 200, 15.6f, true)
            y += maxOf(32f, 9f + h)
        }

        /**
         * Like field, but narrower. An underline 4 units above the row's bottom runs from 160 to
         * the right margin.
         */
        private fun lineField(label: String, value: String) {
            drawTextFitted(label, LEFT, y + 19f, 12.6f, 10.8f, 140f)
            drawText(":", 149f, y + 19f, 12.5f)
            val h = drawWrapped(value, 161f, y + 2f, 213, 15.3f, true)
            val rowH = maxOf(32f, 10f + h)
            line(160f, y + rowH - 4f, RIGHT, y + rowH - 4f, 0.85f)
            y += rowH
        }

        /**
         * The tick is two strokes inside a 17-unit square. The label shrinks to fit the space left
         * before the right margin, which is 51 units for the box at 304.
         */
        private fun checkbox(x: Float, top: Float, checked: Boolean, label: String) {
            val size = 17f
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f
            canvas.drawRect(x, top, x + size, top + size, paint)
            if (checked) {
                paint.strokeWidth = 2.1f
                canvas.drawLine(x + 2.0f, top + 8.0f, x + 7.0f, top + 13.0f, paint)
                canvas.drawLine(x + 7.0f, top + 13.0f, x + 15.0f, top + 3.0f, paint)
            }
            paint.style = Paint.Style.FILL
            drawTextFitted(label, x + 21f, top + 15f, 13f, 10.5f, RIGHT - x - 21f)
        }

        private fun headerCell(zh: String, en: String, x: Float, width: Float, top: Float) {
            drawCenteredFitted(zh, top + 18f, 13.3f, 10.8f, true, centerX = x + width / 2f, maxWidth = width - 4f)
            drawCenteredFitted(en, top + 38f, 12.7f, 10.5f, true, centerX = x + width / 2f, maxWidth = width - 4f)
        }

        /**
         * Draws the outer rectangle plus one divider after every column except the last, whose
         * edge is the rectangle itself.
         */
        private fun drawTableGrid(top: Float, widths: FloatArray, height: Float) {
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            canvas.drawRect(LEFT, top, RIGHT, top + height, paint)
            var cx = LEFT
            widths.dropLast(1).forEach { w -> cx += w; canvas.drawLine(cx, top, cx, top + height, paint) }
            paint.style = Paint.Style.FILL
        }

        private fun drawCellText(value: String, x: Float, width: Float, top: Float, height: Float, size: Float) {
            selectFont(size, false)
            val fit = width - 4f
            // Shrinks in 0.5 steps while the text is wider than the cell minus 4 and the size is
            // above 10.5.
            while (paint.measureText(value) > fit && paint.textSize > 10.5f) paint.textSize -= 0.5f
            val metrics = paint.fontMetrics
            // fontMetrics.top is negative, so this places the middle of the font box at the middle
            // of the cell.
            val baseline = top + (height - metrics.bottom - metrics.top) / 2f
            canvas.drawText(value, x + (width - paint.measureText(value)) / 2f, baseline, paint)
        }

        /**
         * Builds the same kind of layout as drawWrapped without drawing it, so the row height can
         * be known before the grid is drawn.
         */
        private fun wrappedHeight(value: String, width: Int, size: Float, bold: Boolean): Float =
            makeLayout(value, width, size, bold, Layout.Alignment.ALIGN_NORMAL).height.toFloat()

        private fun drawWrapped(value: String, x: Float, top: Float, width: Int, size: Float, bold: Boolean, alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): Float {
            val layout = makeLayout(value, width, size, bold, alignment)
            canvas.save()
            canvas.translate(x, top)
            layout.draw(canvas)
            canvas.restore()
            return layout.height.toFloat()
        }

        /**
         * Uses a new TextPaint per call, so the shared paint's state is neither read nor changed.
         * The width is kept at least 1 for StaticLayout. Line spacing is exact, with no font
         * padding.
         */
        private fun makeLayout(value: String, width: Int, size: Float, bold: Boolean, alignment: Layout.Alignment): StaticLayout {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = size
                typeface = if (bold) this@Drawer.bold else normal
                isSubpixelText = true
            }
            return StaticLayout(value, textPaint, width.coerceAtLeast(1), alignment, 1.0f, 0f, false)
        }

        private fun selectFont(size: Float, bold: Boolean) {
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            paint.typeface = if (bold) this@Drawer.bold else normal
            paint.textSize = size
            paint.isSubpixelText = true
        }

        private fun drawText(value: String, x: Float, baseline: Float, size: Float, bold: Boolean = false) {
            selectFont(size, bold)
            canvas.drawText(value, x, baseline, paint)
        }

        private fun drawTextFitted(value: String, x: Float, baseline: Float, size: Float, minSize: Float, maxWidth: Float, bold: Boolean = false) {
            selectFont(size, bold)
            // Shrinks in 0.3 steps but never below minSize. Text that still overflows at minSize
            // is drawn overflowing.
            while (paint.measureText(value) > maxWidth && paint.textSize > minSize) paint.textSize = (paint.textSize - 0.3f).coerceAtLeast(minSize)
            canvas.drawText(value, x, baseline, paint)
        }

        /**
         * By default the text is centred on x 192 and fitted to the full content width.
         */
        private fun drawCenteredFitted(value: String, baseline: Float, size: Float, minSize: Float, bold: Boolean = false, centerX: Float = DESIGN_WIDTH_PX / 2f, maxWidth: Float = CONTENT_WIDTH) {
            selectFont(size, bold)
            while (paint.measureText(value) > maxWidth && paint.textSize > minSize) paint.textSize = (paint.textSize - 0.3f).coerceAtLeast(minSize)
            canvas.drawText(value, centerX - paint.measureText(value) / 2f, baseline, paint)
        }

        private fun centeredInArea(value: String, x: Float, width: Float, baseline: Float, size: Float) {
            drawCenteredFitted(value, baseline, size, 8.6f, centerX = x + width / 2f, maxWidth = width - 2f)
        }

        private fun line(x0: Float, y0: Float, x1: Float, y1: Float, strokeWidth: Float) {
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            canvas.drawLine(x0, y0, x1, y1, paint)
            paint.style = Paint.Style.FILL
        }

        /**
         * Returns false only when neither the cached settings logo nor the drawable exists. It
         * returns true while measuring without decoding anything. The cached logo is preferred
         * over the drawable.
         */
        private fun drawResourceBitmapCentered(name: String, top: Float, maxWidth: Float, maxHeight: Float): Boolean {
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (measuring) return true

            val source = BonReceiptSettingsStore.cachedLogo(context, settings.logo_url)
                ?: if (id != 0) decodeResource(id) else null

            if (source == null) return false
            val prepared = if (blackPrinterLogo) source.makeBlackInkLogo() else source
            try {
                // Fits the box while keeping the aspect ratio. For example, 400×200 gives
                // min(0.495, 0.48) = 0.48, so 192×96, centred at left 96.
                val ratio = min(maxWidth / prepared.width, maxHeight / prepared.height)
                val width = prepared.width * ratio
                val height = prepared.height * ratio
                val left = (DESIGN_WIDTH_PX - width) / 2f
                val resizeTop = top + (maxHeight - height) / 2f
                paint.isFilterBitmap = true
                canvas.drawBitmap(prepared, Rect(0, 0, prepared.width, prepared.height), Rect(left.toInt(), resizeTop.toInt(), (left + width).toInt(), (resizeTop + height).toInt()), paint)
                return true
            } finally {
                // Both the converted copy and the source are recycled after drawing.
                if (prepared !== source) prepared.recycle()
                source.recycle()
            }
        }

        private fun decodeResource(id: Int): Bitmap? {
            // inScaled = false decodes at the file's pixel size, without density scaling.
            val options = BitmapFactory.Options().apply { inScaled = false }
            return BitmapFactory.decodeResource(context.resources, id, options)
        }

        /**
         * A leading yyyy-MM-dd date and HH:mm time, split by a space or 'T', is kept and anything
         * after it is dropped. Blank or other text prints the current time in the same pattern.
         */
        private fun formatDate(raw: String): String {
            val clean = raw.trim().replace('T', ' ')
            return Regex("^(\\d{4}-\\d{2}-\\d{2})[ ](\\d{2}:\\d{2})").find(clean)?.let {
                "${it.groupValues[1]} ${it.groupValues[2]}"
            } ?: SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        }

        /**
         * The four city keywords are checked in order, ignoring case. Otherwise the trimmed first
         * line is used, and an empty address yields an empty string that callers turn into a dash.
         */
        private fun inferDestination(address: String): String {
            val lower = address.lowercase()
            return when {
                "kinshasa" in lower -> "Kinshasa"
                "matadi" in lower -> "Matadi"
                "kolwezi" in lower -> "Kolwezi"
                "lubumbashi" in lower -> "Lubumbashi"
                else -> address.lineSequence().firstOrNull()?.trim().orEmpty()
            }
        }
    }

    private data class GoodsRow(
        val article: String,
        val type: String,
        val quantity: String,
        val unit: String,
        val reference: String
    )

    /**
     * The article falls back from description, to the vehicle make, to a tile label, to "Package".
     * A quantity of 0 or less prints as 1. The unit is "Unit" for vehicles and "Pkg" otherwise.
     */
    private fun List<ShipmentItem>.toReceiptRows(): List<GoodsRow> = map { item ->
        val type = item.itemType.trim().lowercase()
        val vehicle = type == "car" || type == "vehicle"
        val tile = type == "cement_tile" || type == "tile" || type == "tiles"
        val article = when {
            item.description.isNotBlank() -> item.description.trim()
            vehicle && item.carMake.isNotBlank() -> "Vehicle - ${item.carMake.trim()}"
            tile -> "Cement / tile"
            else -> "Package"
        }
        val typeLabel = when {
            vehicle -> "Vehicle"
            tile -> "Tile"
            // Regular items show their category name, or "Regular" when it is blank.
            type == "general" || type == "regular" -> item.categoryName.trim().ifBlank { "Regular" }
            item.categoryName.isNotBlank() -> item.categoryName.trim()
            item.itemType.isNotBlank() -> item.itemType.trim()
            else -> "Regular"
        }
        /**
         * Joins the vehicle make and the item code with " - ". With neither, the reference shows a
         * dash.
         */
        val reference = buildString {
            if (vehicle && item.carMake.isNotBlank()) append(item.carMake.trim())
            if (item.itemCode.isNotBlank()) { if (isNotEmpty()) append(" - "); append(item.itemCode.trim()) }
        }.ifBlank { "—" }
        GoodsRow(article, typeLabel, item.quantity.coerceAtLeast(1).toString(), if (vehicle) "Unit" else "Pkg", reference)
    }

    /**
     * Draws the QR matrix as filled squares on a white square, offset by a
     * four-module quiet zone.
     */
    private fun drawQrModules(canvas: Canvas, matrix: Array<BooleanArray>, left: Int, top: Int, size: Int) {
        val quietZone = ReceiptQrCode.QUIET_ZONE // modules of quiet zone before the first row and column
        // The square is always divided into 41 module widths.
        val module = size / 41f
        // Anti-aliasing is off so module edges stay hard and survive the final threshold.
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        // The white square first covers whatever blurred QR lies underneath when used as an
        // overlay.
        canvas.drawRect(left.toFloat(), top.toFloat(), (left + size).toFloat(), (top + size).toFloat(), qrPaint)
        qrPaint.color = Color.BLACK
        for (row in matrix.indices) {
            for (column in matrix[row].indices) {
                if (matrix[row][column]) {
                    val cellLeft = left + (column + quietZone) * module
                    val cellTop = top + (row + quietZone) * module
                    canvas.drawRect(cellLeft, cellTop, cellLeft + module, cellTop + module, qrPaint)
                }
            }
        }
    }

    /**
     * Turns the logo into black ink: white becomes transparent and darker
     * pixels become more opaque black.
     */
    private fun Bitmap.makeBlackInkLogo(): Bitmap {
        // Darkness is twice the distance of the lightest channel from white, clamped, and then
        // multiplies the source alpha. For example, a pixel whose lightest channel is 200 gets
        // darkness 110. A lightest channel of 128 or darker becomes fully opaque black, and white
        // becomes transparent.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val readLine = IntArray(width)
        val writeLine = IntArray(width)
        for (y in 0 until height) {
            getPixels(readLine, 0, width, 0, y, width, 1)
            for (x in readLine.indices) {
                val color = readLine[x]
                val darkness = (255 - minOf(Color.red(color), Color.green(color), Color.blue(color)))
                    .times(2).coerceIn(0, 255)
                val alpha = (Color.alpha(color) * darkness / 255).coerceIn(0, 255)
                writeLine[x] = Color.argb(alpha, 0, 0, 0)
            }
            out.setPixels(writeLine, 0, width, 0, y, width, 1)
        }
        return out
    }

    /** Redraws both QR codes over the printer bitmap at its scale. */
    private fun overlayNativeQrCodes(target: Bitmap, qrTop: Int, scale: Float = 1f, settings: BonReceiptSettings) {
        val canvas = Canvas(target)
        // The size is truncated to whole pixels. The left edges scale the same way, and the top
        // comes from the recorded qrTop.
        val size = (164f * scale).toInt()
        // Same left positions as drawLargeQrCodes, scaled from the 384 px design width.
        drawQrModules(canvas, ReceiptQrCode.encode(settings.wechat_url), (16f * scale).toInt(), qrTop, size)
        drawQrModules(canvas, ReceiptQrCode.encode(settings.whatsapp_url), (204f * scale).toInt(), qrTop, size)
    }

    /**
     * Convert the high-resolution colour render into a hard-threshold receipt
     * bitmap: composite over white, then map each pixel's luminance to pure
     * black or white.
     */
    private fun toMonochromeInPlace(bitmap: Bitmap): Bitmap {
        val line = IntArray(bitmap.width)
        repeat(bitmap.height) { y ->
            bitmap.getPixels(line, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in line.indices) {
                val color = line[x]
                val alpha = Color.alpha(color)
                // Composites over white, then takes the weighted luminance. For example, black at
                // alpha 128 gives 127, which is below 170 and so black. Opaque grey 180 becomes
                // white.
                val red = (Color.red(color) * alpha + 255 * (255 - alpha)) / 255
                val green = (Color.green(color) * alpha + 255 * (255 - alpha)) / 255
                val blue = (Color.blue(color) * alpha + 255 * (255 - alpha)) / 255
                val luminance = (red * 299 + green * 587 + blue * 114) / 1000
                line[x] = if (luminance < 170) Color.BLACK else Color.WHITE
            }
            bitmap.setPixels(line, 0, bitmap.width, 0, y, bitmap.width, 1)
        }
        return bitmap
    }

    /**
     * Each preview width is three times the print width, which matches the 3× factor in
     * renderForPrinter.
     */
    enum class PaperSpec(val paperMm: Int, val printWidthPx: Int, val previewWidthPx: Int) {
        MM58(58, 384, 1152),
        MM80(80, 576, 1728)
    }

    /**
     * Rounds up so the measured height covers the last partial unit.
     */
    private fun Float.ceilF() = kotlin.math.ceil(this)

}

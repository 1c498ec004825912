/*
 * Draws a 4 by 6 inch item label onto a white ARGB bitmap and packs a full-size label into a 1-bit
 * TSPL raster. render passes the full 812-dot width to renderAtWidth, which scales the canvas so
 * that every coordinate is in a 480 by 720 design space. It then draws the logo, the container
 * block, the item code and package count, the receiver and item columns, a Code 128 barcode and
 * the route line. One Paint object is reused for all of the text, so each step sets its own color,
 * typeface, size and alignment before drawing. toTsplRaster accepts only an 812 by 1218 bitmap, so
 * only full-width output can be converted.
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
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import java.util.Locale

/**
 * Renders the warehouse item label artwork as a bitmap and converts it
 * to a 1-bit TSPL raster payload.
 */
class ItemLabelRenderer(
    private val context: Context
) {
    companion object {
        // Label size: 812 x 1218 dots at 203 dpi (4 x 6 in).
        const val WIDTH_DOTS = 812
        const val HEIGHT_DOTS = 1218
        const val DPI = 203
        const val WIDTH_INCHES = 4
        const val HEIGHT_INCHES = 6

        /**
         * The design space has the same 2:3 ratio as 812 by 1218 dots, so a single uniform scale
         * maps it onto the whole label.
         */
        private const val DESIGN_WIDTH_DOTS = 480f
        private const val DESIGN_HEIGHT_DOTS = 720f
        private const val PRINT_SCALE = WIDTH_DOTS / DESIGN_WIDTH_DOTS

        private val NAVY = Color.rgb(18, 45, 64)
        private val MUTED = Color.rgb(89, 105, 119)
        private val BORDER = Color.rgb(210, 220, 226)
        private val YELLOW = Color.rgb(219, 223, 17)
    }

    /**
     * The defaults print as package 1 of the shipment's item count, and that count is raised to at
     * least 1.
     */
    fun render(
        shipment: Shipment,
        item: ShipmentItem,
        packageIndex: Int = 1,
        totalPackages: Int = shipment.itemCount.coerceAtLeast(1)
    ): Bitmap {
        return renderAtWidth(WIDTH_DOTS, shipment, item, packageIndex, totalPackages)
    }

    /** Renders the label artwork scaled to a supported printer width (256..812 dots). */
    fun renderAtWidth(
        widthDots: Int,
        shipment: Shipment,
        item: ShipmentItem,
        packageIndex: Int = 1,
        totalPackages: Int = shipment.itemCount.coerceAtLeast(1)
    ): Bitmap {
        // Widths outside 256..812 throw IllegalArgumentException before any bitmap is allocated.
        require(widthDots in 256..WIDTH_DOTS) { "Unsupported label printer width: $widthDots" }
        // Height keeps the 2:3 ratio using integer division; for example, 576 dots gives
        // 576*1218/812 = 864 rows.
        val heightDots = (widthDots * HEIGHT_DOTS / WIDTH_DOTS).coerceAtLeast(1)
        // At 576 dots the scale is 1.2, so design x=449 lands on device pixel 538.8.
        val scale = widthDots / DESIGN_WIDTH_DOTS
        val bitmap = Bitmap.createBitmap(widthDots, heightDots, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            scale(scale, scale)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }

        drawLogo(canvas, 24, 44, 246, 124)

        val containerId = shipment.containerId
        // A null container id counts as 0, so the container is shown only when the id is positive
        // and the code is not blank.
        val hasContainer = (containerId ?: 0) > 0 && shipment.containerCode.isNotBlank()
        val containerSymbol = if (hasContainer) shipment.containerSymbol.trim() else ""
        // With no container the symbol stays empty and is skipped, and the unassigned string takes
        // the place of the number.
        val containerNo = if (hasContainer) shipment.containerCode.trim() else context.getString(R.string.label_unassigned)

        // Container block: yellow symbol at 302,145; yellow number right-aligned
        // at 449 on the same baseline; caption below at y=164.
        paint.color = YELLOW
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 42f
        if (containerSymbol.isNotEmpty()) canvas.drawText(containerSymbol, 302f, 145f, paint)

        paint.textSize = 43f
        paint.textAlign = Paint.Align.RIGHT
        // drawFittedText uses baseline text drawing. All label text is drawn from the baseline.
        drawFittedText(canvas, containerNo, 449f, 145f, 43f, 112f, paint, Paint.Align.RIGHT)
        paint.textSize = 15f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // The paint is still right-aligned after drawFittedText, so this caption ends at x=449
        // under the container number.
        canvas.drawText(context.getString(R.string.label_container), 449f, 164f, paint)
        paint.color = NAVY
        // The paint is still in fill style here, so this draws a solid rule 2 design units tall.
        canvas.drawRect(34f, 189f, 451f, 191f, paint)

        // The barcode value falls back from barcode to item code to shipment number. Line breaks
        // are deleted rather than turned into spaces because this string is encoded in the
        // barcode.
        val code = (item.barcode.ifBlank { item.itemCode }.ifBlank { shipment.shipmentNo })
            .replace("\r", "").replace("\n", "").trim()
        val shownCode = clean(item.itemCode.ifBlank { code }, 28)
        // Item code in navy on the left, package count in yellow on the right.
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textAlign = Paint.Align.LEFT
        paint.color = NAVY
        drawFittedText(canvas, shownCode, 35f, 226f, 23f, 230f, paint, Paint.Align.LEFT)

        paint.color = YELLOW
        // Both numbers are raised to at least 1, so an index of 0 with a total of 0 prints as 1 of
        // 1.
        val packageText = context.getString(
            R.string.label_package_count,
            packageIndex.coerceAtLeast(1),
            totalPackages.coerceAtLeast(1)
        )
        drawFittedText(canvas, packageText, 449f, 226f, 23f, 182f, paint, Paint.Align.RIGHT)

        // Two separate bordered info columns.
        val leftBox = RectF(34f, 243f, 237f, 376f)
        val rightBox = RectF(246f, 243f, 451f, 376f)
        // Stroke style is used only for the two box outlines. It must be set back to FILL before
        // the text, or the glyphs would be drawn as outlines.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = BORDER
        canvas.drawRoundRect(leftBox, 5f, 5f, paint)
        canvas.drawRoundRect(rightBox, 5f, 5f, paint)
        paint.style = Paint.Style.FILL
        paint.color = MUTED
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 13f
        canvas.drawText(context.getString(R.string.label_receiver), 45f, 265f, paint)
        // Receiver name is a larger bold block, number stays smaller below.
        paint.color = NAVY
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val receiverName = shipment.receiverName.ifBlank { context.getString(R.string.label_receiver_fallback) }
        // The name is first cut to 36 characters and then shrunk, if needed, to fit the 181-unit
        // column.
        drawFittedText(canvas, clean(receiverName, 36), 45f, 312f, 23f, 181f, paint, Paint.Align.LEFT)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawFittedText(
            canvas,
            clean(shipment.receiverPhone.ifBlank { "—" }, 30),
            45f,
            340f,
            19f,
            181f,
            paint,
            Paint.Align.LEFT
        )

        paint.color = MUTED
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 13f
        canvas.drawText(context.getString(R.string.label_item), 257f, 265f, paint)
        // Item column: description, quantity, CBM and weight.
        val itemLine = itemDescription(item)
        paint.color = NAVY
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawFittedText(canvas, itemLine, 257f, 290f, 16f, 181f, paint, Paint.Align.LEFT)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.textSize = 15f
        canvas.drawText(context.getString(R.string.label_qty, item.quantity.coerceAtLeast(1)), 257f, 312f, paint)
        canvas.drawText(context.getString(R.string.cbm_short) + ": ", 257f, 335f, paint)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // The value is drawn separately at x=301, in bold, to the right of its label.
        canvas.drawText(format(item.cbm), 301f, 335f, paint)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // Kilograms are preferred, then tonnes times 1000; for example, 0.35 t gives 350.00, and
        // if neither value is positive the label shows 0.00.
        val weightKg = if (item.weightKg > 0.0) item.weightKg
        else if (item.weightTonnes > 0.0) item.weightTonnes * 1000.0
        else 0.0
        canvas.drawText(context.getString(R.string.label_weight, format(weightKg, decimals = 2)), 257f, 358f, paint)

        // The barcode fills design box x 12..468, y 394..620. The current scale is passed in so
        // the bars can be drawn in device pixels.
        drawCode128(canvas, code, 12f, 394f, 456f, 226f, scale)
        paint.color = NAVY
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // The readable code is centred on the design midline x=240, below the barcode.
        drawFittedText(canvas, code, 240f, 658f, 22f, 440f, paint, Paint.Align.CENTER)

        val origin = routeOrigin(shipment.originName)
        val destination = routeDestination(shipment.destinationName)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.color = NAVY
        drawFittedText(canvas, origin, 35f, 697f, 16f, 155f, paint, Paint.Align.LEFT)
        paint.textSize = 22f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("→", 240f, 697f, paint)
        drawFittedText(canvas, destination, 450f, 697f, 16f, 165f, paint, Paint.Align.RIGHT)

        return bitmap
    }

    /**
     * Converts an ARGB bitmap to a 1-bit MSB-first TSPL raster payload. A
     * pixel prints black when luma < 245; a cleared bit means black.
     */
    fun toTsplRaster(bitmap: Bitmap): ByteArray {
        // Bitmaps from renderAtWidth below 812 dots are rejected here.
        require(bitmap.width == WIDTH_DOTS && bitmap.height == HEIGHT_DOTS)
        // For 812 dots this gives 102 bytes per row; the last 4 bits of each row are padding and
        // stay at 1.
        val bytesPerRow = (bitmap.width + 7) / 8
        // Every bit starts at 1, which means white, so only dark pixels need to be written.
        val output = ByteArray(bytesPerRow * bitmap.height) { 0xFF.toByte() }
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            // Pixels are read one row at a time, so only a single row buffer is held.
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in 0 until bitmap.width) {
                val c = row[x]
                // Integer luma with 299/587/114 weights, ignoring alpha. The label yellow
                // (219,223,17) gives 198, below 245, so it prints black like navy.
                val luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                if (luma < 245) {
                    // For x=10 this selects byte 1 of the row, with mask 0x80 shr 2 = 0x20.
                    val i = y * bytesPerRow + x / 8
                    val mask = 0x80 shr (x % 8)
                    output[i] = (output[i].toInt() and mask.inv()).toByte()
                }
            }
        }
        return output
    }

    private fun drawLogo(canvas: Canvas, x: Int, y: Int, width: Int, height: Int) {
        // The drawable is looked up by name at run time; the id is 0 when no such resource exists,
        // which leads to the text fallback.
        val resourceId = context.resources.getIdentifier(
            "amb_cargo_logo",
            "drawable",
            context.packageName
        )
        if (resourceId != 0) {
            // A decode that throws or returns null also leads to the text fallback below.
            val bitmap = runCatching {
                BitmapFactory.decodeResource(context.resources, resourceId)
            }.getOrNull()
            if (bitmap != null) {
                val source = Rect(0, 0, bitmap.width, bitmap.height)
                // The smaller ratio keeps the aspect ratio. For example, a 600x300 image in the
                // 246x124 box scales by 0.41 to 246x123, left-aligned and centred vertically from
                // y=44 to y=167.
                val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
                val drawWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
                val drawHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
                val drawLeft = x
                val drawTop = y + (height - drawHeight) / 2
                val destination = Rect(
                    drawLeft,
                    drawTop,
                    drawLeft + drawWidth,
                    y + (height + drawHeight) / 2
                )
                canvas.drawBitmap(
                    bitmap,
                    source,
                    destination,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
                return
            }
        }
        val fallback = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = 49f
        }
        canvas.drawText(context.getString(R.string.bon_brand_amb), x.toFloat(), (y + height / 2).toFloat(), fallback)
        fallback.textSize = 23f
        canvas.drawText(context.getString(R.string.bon_brand_cargo), x + 15f, (y + height / 2 + 27).toFloat(), fallback)
    }

    private fun drawFittedText(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        requestedSize: Float,
        maxWidth: Float,
        paint: Paint,
        align: Paint.Align
    ) {
        paint.textAlign = align
        var size = requestedSize
        paint.textSize = size
        // Shrinks by one unit per step and stops at 9, so a very long string can still overflow
        // maxWidth. The paint keeps the final size and alignment after the call.
        while (size > 9f && paint.measureText(text) > maxWidth) {
            size -= 1f
            paint.textSize = size
        }
        canvas.drawText(text, x, baseline, paint)
    }

    /**
     * Draws the Code 128 barcode in device pixels by undoing the canvas
     * design scale for the duration of the call.
     */
    private fun drawCode128(
        canvas: Canvas,
        raw: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        scale: Float
    ) {
        canvas.save()
        // This undoes the design scale, so the barcode's own coordinates are in device pixels. At
        // 812 dots the scale is about 1.692, so x=12 becomes about 20.3 px and width 456 becomes
        // about 771.4 px.
        canvas.scale(1f / scale, 1f / scale)
        try {
            Code128BarcodeRenderer.draw(
                canvas,
                raw,
                x * scale,
                y * scale,
                width * scale,
                height * scale
            )
        } finally {
            // Restoring in finally puts the design scale back even if the barcode drawing throws.
            canvas.restore()
        }
    }

    private fun itemDescription(item: ShipmentItem): String {
        // A non-blank description wins. For type "car", the parts that are present are joined, so
        // year 2015, make Toyota and a blank color give "2015 Toyota"; if all parts are missing,
        // the car string is used instead.
        val raw = item.description.ifBlank {
            when (item.itemType) {
                "car" -> listOfNotNull(
                    item.carYear.takeIf { it > 0 }?.toString(),
                    item.carMake.ifBlank { null },
                    item.carColor.ifBlank { null }
                ).joinToString(" ").ifBlank { context.getString(R.string.label_car_machine) }
                "cement_tile" -> context.getString(R.string.label_tiles_cement)
                else -> context.getString(R.string.label_package)
            }
        }
        return clean(raw, 42)
    }

    private fun routeOrigin(value: String): String {
        val v = value.trim()
        if (v.isBlank()) return context.getString(R.string.label_route_china)
        // A blank origin, or one that matches any of the three names ignoring case, gives the
        // China label; anything else is uppercased and cut to 24 characters.
        return if (v.contains("china", true) || v.contains("guangzhou", true) || v.contains("广州", true))
            context.getString(R.string.label_route_china)
        else clean(v.uppercase(Locale.US), 24)
    }

    private fun routeDestination(value: String): String {
        val v = value.trim()
        if (v.isBlank()) return context.getString(R.string.label_route_kinshasa)
        // Matching runs after the 24-character cut, so a city name that starts beyond that point
        // is not recognised. A blank value gives Kinshasa.
        val upper = clean(v.uppercase(Locale.US), 24)
        return when {
            upper.contains("KINSHASA") -> context.getString(R.string.label_route_kinshasa)
            upper.contains("MATADI") -> context.getString(R.string.label_route_matadi)
            upper.contains("KOLWEZI") -> context.getString(R.string.label_route_kolwezi)
            upper.contains("LUBUMBASHI") -> context.getString(R.string.label_route_lubumbashi)
            else -> upper
        }
    }

    /**
     * Line breaks become spaces, the result is trimmed, and only then cut to max characters, so a
     * cut can fall in the middle of a word.
     */
    private fun clean(value: String, max: Int): String =
        value.replace("\r", " ").replace("\n", " ").trim().take(max)

    /**
     * The US locale always uses a dot as the decimal mark; for example, 1.5 with 2 decimals gives
     * "1.50".
     */
    private fun format(value: Double, decimals: Int = 2): String =
        String.format(Locale.US, "%.${decimals}f", value)
}

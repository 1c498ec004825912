/*
 * Renders an item label at the paper's print width, then converts it row by row into a
 * black-and-white bitmap of the same size for printing.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem

internal fun renderItemLabelBitmap(context: Context,
                                   paper: BonReceiptRenderer.PaperSpec,
                                   shipment: Shipment, item: ShipmentItem,
                                   packageIndex: Int, totalPackages: Int): Bitmap {
    // Package numbers below 1 are raised to 1, so 0 of 0 renders as 1 of 1.
    val artwork = ItemLabelRenderer(context)
        .renderAtWidth(paper.printWidthPx, shipment, item,
            packageIndex.coerceAtLeast(1), totalPackages.coerceAtLeast(1))
    try {
        val labelWidth = artwork.width
        val labelHeight = artwork.height
        val mono = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888)
        val row = IntArray(labelWidth)
        for (y in 0 until labelHeight) {
            artwork.getPixels(row, 0, labelWidth, 0, y, labelWidth, 1)
            for (x in row.indices) {
                val pixel = row[x]
                // Weighted luminance in 0..255. For example, pure red gives 255*299/1000 = 76.
                val lum = (Color.red(pixel) * 299 + Color.green(pixel) * 587 +
                        Color.blue(pixel) * 114) / 1000
                // Anything darker than 238 prints black, so light grey at 230 still prints black.
                row[x] = if (lum < 238) Color.BLACK else Color.WHITE
            }
            mono.setPixels(row, 0, labelWidth, 0, y, labelWidth, 1)
        }
        return mono
    } finally {
        // The colour artwork is freed even if conversion throws, and only the mono copy is
        // returned.
        artwork.recycle()
    }
}

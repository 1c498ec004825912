package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap

/**
 * Thin delegate to the printer rendering of the BON.
 */
internal fun renderReceiptBitmap(
    context: Context,
    data: BonReceiptRenderer.Data,
    paperSpec: BonReceiptRenderer.PaperSpec
): Bitmap = BonReceiptRenderer.renderForPrinter(context, data, paperSpec)

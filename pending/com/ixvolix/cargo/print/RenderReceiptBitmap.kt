package com.ixvolix.cargo.print

import android.graphics.Bitmap

/**
 * Thin delegate so callers need only the printer, not its context.
 */
internal suspend fun SunmiBuiltInPrinter.renderReceiptBitmap(
    data: BonReceiptRenderer.Data,
    paperSpec: BonReceiptRenderer.PaperSpec
): Bitmap = BonReceiptRenderer.renderForPrinter(appContext, data, paperSpec)

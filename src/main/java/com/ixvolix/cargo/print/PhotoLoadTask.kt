/*
 * Turns a shipment item's photo URLs into one 480x320 bitmap, or null if none of them works. The
 * task holds a permit of the shared semaphore for its whole run. It tries each cleaned URL through
 * PhotoResultFetch under a timeout and draws the first successful drawable onto a white canvas.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.SuccessResult
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

class PhotoLoadTask(
    private val limiter: Semaphore,
    private val item: ShipmentItem,
    private val loader: ImageLoader,
    private val context: Context,
    private val store: SessionStore,
) {
    suspend operator fun invoke(): Bitmap? {
        // The permit is acquired before the try block, so the finally block only releases a permit
        // that is actually held.
        limiter.acquire()
        try {
            // Trimmed, non-blank, distinct URLs (the API may send the literal "null"), at most four
            val urls = item.photos
                .mapNotNull { raw -> raw.trim().takeIf { it.isNotBlank() && it != "null" } }
                .distinct().take(4)
            if (urls.isEmpty()) {
                Log.w("AmbInvoicePDF", "Item ${item.id}: no photo URLs supplied by shipment API")
                return null
            }
            // First photo that loads and draws successfully wins
            for (url in urls) {
                try {
                    // Each URL gets 15 seconds. A timeout returns null and moves on to the next
                    // URL instead of cancelling the whole task.
                    val result = withTimeoutOrNull(15_000) {
                        PhotoResultFetch(loader, context, url, store, item)()
                    }
                    if (result == null) Log.w("AmbInvoicePDF", "Item ${item.id}: photo request timed out")
                    if (result is ErrorResult) Log.w("AmbInvoicePDF", "Item ${item.id}: photo request failed", result.throwable)
                    // A null result or an ErrorResult skips to the next URL.
                    val drawable = (result as? SuccessResult)?.drawable ?: continue
                    // The drawable is stretched to 480x320 whatever its aspect ratio, and the
                    // white fill shows through any transparent areas.
                    val bmp = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)
                    try {
                        val canvas = Canvas(bmp)
                        canvas.drawColor(Color.WHITE)
                        drawable.setBounds(0, 0, bmp.width, bmp.height)
                        drawable.draw(canvas)
                        return bmp
                    } catch (e: Exception) {
                        // Frees the partly drawn bitmap before the next URL is tried.
                        bmp.recycle()
                        Log.w("AmbInvoicePDF", "Item ${item.id}: photo decode/draw failed", e)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the caller is not swallowed by the generic
                    // Exception catch below.
                    throw e
                } catch (e: Exception) {
                    Log.w("AmbInvoicePDF", "Item ${item.id}: failed to prepare photo", e)
                }
            }
            return null
        } finally {
            limiter.release()
        }
    }
}

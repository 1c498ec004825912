/*
 * Loads one bitmap per shipment item by starting a PhotoLoadTask for each item on the IO
 * dispatcher and waiting for all of them together.
 */
package com.ixvolix.cargo.print

import android.content.Context
import android.graphics.Bitmap
import coil.ImageLoader
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Fetches all photo bitmaps concurrently via Coil, bounded by [limiter]. */
class PhotoLoadAll(
    private val items: List<ShipmentItem>,
    private val limiter: Semaphore,
    private val loader: ImageLoader,
    private val context: Context,
    private val store: SessionStore,
) {
    suspend operator fun invoke(): List<Bitmap?> = coroutineScope {
        // Results keep the order of items, with null where no photo worked. The shared limiter
        // caps how many tasks run at once. Any exception that escapes one async cancels the others
        // and is rethrown by coroutineScope.
        items.map { item ->
            async(Dispatchers.IO) { PhotoLoadTask(limiter, item, loader, context, store)() }
        }.awaitAll()
    }
}

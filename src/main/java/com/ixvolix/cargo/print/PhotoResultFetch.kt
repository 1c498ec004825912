/*
 * Runs one Coil request for a single photo URL, built by ambImageRequest with a per-item cache key
 * and software rendering forced. It returns the ImageResult, whether success or error, for the
 * caller to inspect.
 */
package com.ixvolix.cargo.print

import android.content.Context
import coil.ImageLoader
import coil.request.ImageResult
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.util.ambImageRequest

class PhotoResultFetch(
    private val loader: ImageLoader,
    private val context: Context,
    private val url: String,
    private val session: SessionStore,
    private val item: ShipmentItem,
) {
    suspend operator fun invoke(): ImageResult {
        val req = context.ambImageRequest(url, session, cacheKey = "pdf_${item.id}", forceSoftware = true)
        return loader.execute(req)
    }
}

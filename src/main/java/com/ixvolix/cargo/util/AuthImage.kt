/*
 * Builds Coil image requests for media URLs, resolving relative paths against a fixed HTTPS media
 * host. A bearer token from the session is attached only when the resolved URL is on that host
 * over HTTPS. Cache keys are prefixed with the user id and token hash. The memory key gets a
 * variant suffix while the disk key does not, so all variants of one URL share a disk entry.
 */
package com.ixvolix.cargo.util

import android.content.Context

import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size

import com.ixvolix.cargo.core.SessionStore

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun ambImageRequest(
    context: Context,
    url: String,
    session: SessionStore,
    fullResolution: Boolean = false,
    cacheVariant: String? = null,
    forPdf: Boolean = false,
    thumbnail: Boolean = false,
    crossfade: Boolean = true,
    enableMemoryCache: Boolean = true,
): ImageRequest {
    val resolvedUrl = resolveAmbMediaUrl(url)
    // With a blank or null token, or a URL on another host, no Authorization header is added.
    val headers = Headers.Builder()
        .also { builder ->
            session.token?.takeIf { it.isNotBlank() && isAmbMediaUrl(resolvedUrl) }?.let { token ->
                builder.set("Authorization", "Bearer $token")
            }
        }
        .set("Accept", "image/*")
        .build()
    // Cache keys are scoped to the signed-in account so cached images aren't shared across sessions.
    val accountKey = "${session.user?.id ?: 0}:${(session.token ?: "").hashCode()}"
    val baseCacheKey = "$accountKey#$resolvedUrl"
    // The first true branch wins: fullResolution beats thumbnail, and both beat cacheVariant. A
    // variant of " a " yields "#a".
    val memoryCacheKey = when {
        fullResolution -> "$baseCacheKey#full"
        thumbnail -> "$baseCacheKey#thumb"
        !cacheVariant.isNullOrBlank() -> "$baseCacheKey#${cacheVariant.trim()}"
        else -> baseCacheKey
    }
    return ImageRequest.Builder(context.applicationContext)
        .data(resolvedUrl)
        .headers(headers)
        .memoryCacheKey(memoryCacheKey)
        .diskCacheKey(baseCacheKey)
        .memoryCachePolicy(if (enableMemoryCache) CachePolicy.ENABLED else CachePolicy.DISABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .networkCachePolicy(CachePolicy.ENABLED)
        .crossfade(if (crossfade) 130 else 0)
        .apply {
            // forPdf takes precedence over fullResolution and thumbnail. With none of these flags
            // set, no size is given here.
            if (forPdf) {
                allowHardware(false)
                size(480, 320)
            } else if (fullResolution) {
                size(Size.ORIGINAL)
            } else if (thumbnail) {
                size(180, 180)
            }
        }
        .build()
}

/** Extension form: cacheKey is the memory-cache variant; forceSoftware gives the PDF request (software, 480x320). */
fun Context.ambImageRequest(
    url: String,
    session: SessionStore,
    cacheKey: String? = null,
    forceSoftware: Boolean = false,
): ImageRequest = ambImageRequest(this, url, session, cacheVariant = cacheKey, forPdf = forceSoftware)

private fun resolveAmbMediaUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    return if (trimmed.startsWith("/")) "https://media.example$trimmed" else "https://media.example/$trimmed"
}

private fun isAmbMediaUrl(url: String): Boolean {
    // A string that fails to parse counts as off-host, so no token is sent for it.
    val parsed = url.toHttpUrlOrNull() ?: return false
    return parsed.isHttps && parsed.host == "media.example"
}

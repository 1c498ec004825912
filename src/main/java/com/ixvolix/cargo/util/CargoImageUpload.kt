package com.ixvolix.cargo.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

// MIME type of a photo by its extension; anything unknown is sent as JPEG.
fun cargoImageMime(file: File): String = when (file.extension.lowercase()) {
    "png" -> "image/png"
    "webp" -> "image/webp"
    "heic" -> "image/heic"
    else -> "image/jpeg"
}

/**
 * A JPEG copy in cacheDir whose longer side is at most [maxDimension], or [file] itself when it
 * cannot be decoded. Callers delete the result when its path differs from [file].
 */
fun prepareCargoImageForUpload(context: Context, file: File, prefix: String, maxDimension: Int, quality: Int): File = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension) sample *= 2
    val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return file
    val scale = minOf(1f, maxDimension.toFloat() / maxOf(decoded.width, decoded.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true) else decoded
    val out = File.createTempFile("${prefix}_", ".jpg", context.cacheDir)
    out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    if (scaled !== decoded) scaled.recycle()
    decoded.recycle()
    if (out.length() > 0) out else file.also { out.delete() }
}.getOrDefault(file)

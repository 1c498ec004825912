package com.ixvolix.cargo.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

private fun fileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".files", file)

private fun cacheSubdir(context: Context, name: String): File =
    File(context.cacheDir, name).apply { mkdirs() }

/** Copies a picked content Uri into cacheDir/photos under a unique name; throws when it cannot be read. */
fun copyUriToCache(context: Context, uri: Uri, prefix: String): File {
    val type = context.contentResolver.getType(uri)
    val ext = type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "jpg"
    val target = File.createTempFile(prefix + "_", ".$ext", cacheSubdir(context, "photos"))
    try {
        val input = context.contentResolver.openInputStream(uri) ?: error("Cannot open $uri")
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
    } catch (e: Exception) {
        target.delete()
        throw e
    }
    return target
}

/** A new empty file in cacheDir/camera and its FileProvider Uri, for a camera to write into. */
fun createCameraFile(context: Context, prefix: String): Pair<File, Uri> {
    val file = File.createTempFile(prefix + "_", ".jpg", cacheSubdir(context, "camera"))
    return file to fileUri(context, file)
}

/** Offers [file] to other apps through a chooser titled [title], as a FileProvider Uri. */
fun Context.shareFile(file: File, mimeType: String, title: String) {
    val uri = fileUri(this, file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    send.clipData = android.content.ClipData.newRawUri(title, uri)
    startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@JvmName("shareFileWith")
fun shareFile(context: Context, file: File, mimeType: String, title: String) = context.shareFile(file, mimeType, title)

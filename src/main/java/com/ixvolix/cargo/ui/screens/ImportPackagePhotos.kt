/*
 * Copies picked Uris to cache files on the IO dispatcher, then appends the successful copies to
 * photos back on the caller's context.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPackagePhotos(
    photos: SnapshotStateList<File>,
    uris: List<Uri>,
    context: Context
) {
    val copied = withContext(Dispatchers.IO) {
        copyPackageUris(uris, context)
    }
    photos.addAll(copied)
}

package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import com.ixvolix.cargo.util.copyUriToCache
import java.io.File

// Uris that fail to copy are skipped.
internal suspend fun copyPackageUris(
    uris: List<Uri>,
    context: Context
): List<File> = uris.mapNotNull { uri ->
    runCatching { copyUriToCache(context, uri, "package") }.getOrNull()
}

package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import com.ixvolix.cargo.util.copyUriToCache
import java.io.File

/**
 * Copies each picked URI into the app cache. A URI that cannot be copied
 * yields a failed result instead of aborting the whole selection.
 */
internal fun copyChosenPhotos(
    chosen: List<Uri>,
    context: Context,
): List<Result<File>> =
    chosen.map { uri -> runCatching { copyUriToCache(context, uri, "fast_receiving") } }

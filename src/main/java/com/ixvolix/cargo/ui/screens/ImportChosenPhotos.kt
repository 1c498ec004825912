package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the chosen photos on the IO dispatcher, adds the ones that could be
 * opened and reports failed copies or selections beyond the available slots.
 */
internal suspend fun importChosenPhotos(
    distinctUris: List<Uri>,
    available: Int,
    chosen: List<Uri>,
    context: Context,
    error: MutableState<String?>,
    cameraOpen: MutableState<Boolean>,
    photos: SnapshotStateList<File>,
    importing: MutableState<Boolean>,
) {
    try {
        // File copying runs on the IO dispatcher so the caller's thread is not blocked.
        val copied = withContext(Dispatchers.IO) {
            copyChosenPhotos(chosen, context)
        }
        copied.forEach { result ->
            result.getOrNull()?.let { photos.add(it) }
        }
        val failed = copied.count { it.isFailure }
        // A failed copy takes precedence, so only one message is shown even when both conditions
        // hold.
        error.value = when {
            failed > 0 -> "$failed photo(s) could not be opened. Please try again."
            distinctUris.size > available ->
                "Only 2 photos are allowed; extra selections were not added."

            else -> null
        }
        // Close the camera only when at least one photo was added.
        if (copied.any { it.isSuccess }) cameraOpen.value = false
    } finally {
        // Cleared even if copying throws, so the import state cannot stay stuck.
        importing.value = false
    }
}

package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.ContainerWorkspace
import com.ixvolix.cargo.print.ContainerManifestPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun printContainerManifest(
    context: Context,
    w: ContainerWorkspace,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Rendering happens off the main thread; printing uses the rendered file.
        val file = withContext(Dispatchers.IO) {
            ContainerManifestPrinter.render(context, w)
        }
        ContainerManifestPrinter.print(context, w, file)
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        error.value = e.localizedMessage ?: "Manifest printing failed"
    } finally {
        // Cleared on success and failure alike, so busy never stays set after an exception.
        busy.value = false
    }
}

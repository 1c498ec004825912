/*
 * Handles the result of saving one captured photo to a file. Both callbacks clear the shared
 * in-progress flag first, so another capture can start. Failures delete the partial file and show
 * a message.
 */
package com.ixvolix.cargo.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

private class PhotoCaptureCallback(
    private val file: File,
    private val photos: List<File>,
    private val maxPhotos: Int,
    private val onPhotoCaptured: (File) -> Unit,
    private val showError: (String) -> Unit,
    private val captureInProgress: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        captureInProgress.value = false
        // A success callback alone is not relied on: a missing or zero-length file is reported as
        // a failed capture.
        if (file.exists() && file.length() > 0) {
            if (photos.size < maxPhotos) {
                onPhotoCaptured(file)
            } else {
                // Once the list already holds maxPhotos, the new file is discarded instead of
                // being added past the limit.
                file.delete()
            }
        } else {
            showError("Camera did not save a photo. Please try again.")
        }
    }

    override fun onError(exception: ImageCaptureException) {
        captureInProgress.value = false
        file.delete()
        showError("Photo failed: ${exception.localizedMessage ?: "Try again"}")
    }
}

/*
 * Tears down a camera barcode-scanning session when its Compose disposable effect leaves
 * composition. dispose first raises the shared disposed flag so other holders of it can stop work.
 * It then turns the torch off, detaches the analyzer, unbinds preview and analysis from the
 * provider, closes the ML Kit scanner and shuts down the executor. The state holders are read at
 * dispose time, so whatever was bound last is what gets released.
 */
package com.ixvolix.cargo.scanner

import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class CameraScannerDisposable(
    private val disposed: AtomicBoolean,
    private val effectScope: androidx.compose.runtime.DisposableEffectScope,
    private val scanner: com.google.mlkit.vision.barcode.BarcodeScanner,
    private val executor: java.util.concurrent.ExecutorService,
    private val boundCamera: MutableState<Camera?>,
    private val boundAnalysis: MutableState<ImageAnalysis?>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
    private val boundPreview: MutableState<Preview?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.set(true)
        boundCamera.value?.cameraControl?.enableTorch(false)
        boundAnalysis.value?.clearAnalyzer()
        // Unbinding needs all three of provider, preview and analysis; if any is null nothing is
        // unbound. runCatching swallows errors from unbind so the later cleanup still runs.
        if (cameraProvider.value != null && boundPreview.value != null && boundAnalysis.value != null) {
            effectScope.runCatching {
                cameraProvider.value!!.unbind(boundPreview.value!!, boundAnalysis.value!!)
            }
        }
        scanner.close()
        // shutdown lets analysis tasks already submitted finish but rejects new ones.
        executor.shutdown()
    }
}

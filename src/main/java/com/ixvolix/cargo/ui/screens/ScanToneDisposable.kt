/*
 * Frees the tone generator when the Compose effect is disposed; a null generator means nothing to
 * release.
 */
package com.ixvolix.cargo.ui.screens

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ScanToneDisposable(private val scanTone: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        scanTone?.release()
    }
}

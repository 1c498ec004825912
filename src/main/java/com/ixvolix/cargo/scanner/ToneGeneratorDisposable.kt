/*
 * Releases the optional ToneGenerator when its Compose effect is disposed; a null generator is a
 * no-op.
 */
package com.ixvolix.cargo.scanner

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorDisposable(private val tone: android.media.ToneGenerator?) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = tone?.release() ?: Unit
}

/*
 * Frees a bitmap's memory when its Compose disposable effect is disposed.
 */
package com.ixvolix.cargo.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class RecycleBitmapEffect(private val bitmap: Bitmap) : DisposableEffectResult {
    override fun dispose() {
        // Skips a bitmap that is already recycled.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}

package com.ixvolix.cargo.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/** Recycles a retained bitmap on teardown; null slots are skipped. */
private class BitmapRecycler(
    private val retained: Bitmap?,
) : DisposableEffectResult {
    override fun dispose() {
        // The recycled check skips a bitmap that was already recycled elsewhere.
        if (retained != null && !retained.isRecycled) {
            retained.recycle()
        }
    }
}

/*
 * Disposable effect result that puts back window bar settings saved before a screen changed them.
 */
package com.ixvolix.cargo.ui.screens

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Restores the window's original status/nav-bar colors and icon tints. */
private class WindowAppearanceRestorer(
    private val status: Int?,
    private val window: Window?,
    private val navigation: Int?,
    private val contrast: Boolean?,
    private val lightStatus: Boolean?,
    private val barController: WindowInsetsControllerCompat?,
    private val lightNav: Boolean?,
) : DisposableEffectResult {
    /**
     * Only non-null saved values are applied, and a null window or bar controller skips its
     * settings.
     */
    override fun dispose() {
        status?.let { window?.statusBarColor = it }
        navigation?.let { window?.navigationBarColor = it }
        // Navigation bar contrast enforcement exists only from Android 10 (API 29), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contrast?.let { window?.isNavigationBarContrastEnforced = it }
        }
        lightStatus?.let { barController?.isAppearanceLightStatusBars = it }
        lightNav?.let { barController?.isAppearanceLightNavigationBars = it }
    }
}

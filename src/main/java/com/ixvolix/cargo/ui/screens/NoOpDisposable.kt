/*
 * Disposable effect result whose teardown does nothing, for effects needing no cleanup.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

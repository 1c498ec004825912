/*
 * Disconnects the built-in printer once the Compose disposable effect holding this result is
 * disposed.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ixvolix.cargo.print.SunmiBuiltInPrinter

private class DisconnectPrinterEffect(private val printer: SunmiBuiltInPrinter) : DisposableEffectResult {
    override fun dispose() {
        printer.disconnect()
    }
}

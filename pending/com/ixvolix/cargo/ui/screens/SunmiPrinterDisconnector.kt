package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ixvolix.cargo.print.SunmiBuiltInPrinter

/**
 * Disconnects the printer when the effect leaves composition.
 */
private class SunmiPrinterDisconnector(
    private val printer: SunmiBuiltInPrinter,
) : DisposableEffectResult {
    override fun dispose() {
        printer.disconnect()
    }
}

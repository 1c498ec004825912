/*
 * Forgets the remembered printer, turns the remember-and-reconnect option back on, shows a
 * confirmation message and increments the refreshDevices counter.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.print.BluetoothLabelPrinter

internal suspend fun clearPrinterAction(
    printer: BluetoothLabelPrinter,
    savedPrinterClearedText: String,
    rememberAndReconnect: MutableState<Boolean>,
    message: MutableState<String>,
    refreshDevices: MutableIntState
) {
    printer.clearRememberedPrinter()
    rememberAndReconnect.value = true
    message.value = savedPrinterClearedText
    refreshDevices.intValue = refreshDevices.intValue + 1
}

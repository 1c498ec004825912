/*
 * Prints one package label on a Bluetooth device and updates dialog state from the result:
 * busyAddress is cleared either way, success reports the name, and failure shows the error and
 * increments refreshDevices.
 */
package com.ixvolix.cargo.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BluetoothLabelPrinter

internal suspend fun printPrinterLabelAction(
    printer: BluetoothLabelPrinter,
    device: BluetoothDevice,
    shipment: Shipment,
    item: ShipmentItem,
    isFavorite: Boolean,
    packageIndex: Int,
    totalPackages: Int,
    onPrinted: (String) -> Unit,
    name: String?,
    unablePrintText: String,
    rememberAndReconnect: MutableState<Boolean>,
    busyAddress: MutableState<String?>,
    message: MutableState<String>,
    refreshDevices: MutableIntState
) {
    // A favorite forces reconnect but not remember: with the option off and a favorite device,
    // reconnect is true and remember is false.
    val reconnectAfterPrint = rememberAndReconnect.value || isFavorite
    val rememberAfterPrint = rememberAndReconnect.value
    printer.printLabel(
        device,
        shipment,
        item,
        rememberAfterPrint,
        reconnectAfterPrint,
        packageIndex,
        totalPackages
    ).onSuccess {
        busyAddress.value = null
        onPrinted(name!!)
    }.onFailure {
        busyAddress.value = null
        // Falls back to the supplied text when the failure carries no message.
        message.value = it.message ?: unablePrintText
        refreshDevices.intValue = refreshDevices.intValue + 1
    }
}

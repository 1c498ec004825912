package com.ixvolix.cargo.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BluetoothLabelPrinter
import com.ixvolix.cargo.print.SunmiBuiltInPrinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Records a new package unless one is still pending, prints its label on the selected
// printer and updates the screen state.
private fun CoroutineScope.printOn(
    printingState: MutableState<Boolean>,
    reconciliationNeededState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    warningState: MutableState<String?>,
    receipt: FastReceipt,
    repository: AmbCargoRepository,
    printDestinations: PrinterDestinations,
    builtInPrinter: SunmiBuiltInPrinter,
    printer: BluetoothLabelPrinter,
    pendingItemState: MutableState<ShipmentItem?>,
    detailState: MutableState<ShipmentDetail>,
    sentCountState: MutableIntState,
    bluetoothDevice: BluetoothDevice?
) {
    // This blocks overlapping prints and any print while the shipment state is unconfirmed.
    if (printingState.value || reconciliationNeededState.value) return
    printingState.value = true
    messageState.value = null
    warningState.value = null
    launch {
        try {
            // A pending item is reused, so a retry reprints the same barcode instead of creating
            // another package.
            val item = pendingItemState.value ?: run {
                val beforeIds = detailState.value.items.map { it.id }.toSet()
                val addition = repository.addPhysicalItems(
                    shipmentId = receipt.shipmentId, description = receipt.description,
                    quantity = 1, weight = 0.0, length = 0.0, width = 0.0, height = 0.0,
                    categoryId = receipt.categoryId, note = listOfNotNull("Fast warehouse receiving", receipt.cbmPerPackage?.let { "CBM estimate per package: $it m3 (unmeasured dimensions)" }).joinToString(separator = "; "), pictures = receipt.pictures,
                    defaultItemType = receipt.itemType, sharedTotalCbm = receipt.cbmPerPackage,
                    printLabel = true,
                )
                val refreshed = repository.shipment(receipt.shipmentId)
                // If the refresh fails, the add may still have succeeded, so printing stays
                // blocked until the shipment is checked.
                if (!refreshed.isSuccess) { reconciliationNeededState.value = true; warningState.value = "Package creation status unknown. Verify the shipment before another print."; return@launch }
                detailState.value = refreshed.value!!
                // The new package is whichever refreshed item was absent before the add, so the
                // add call's own result is never trusted to identify it.
                refreshed.value!!.items.firstOrNull { it.id !in beforeIds }?.also { pendingItemState.value = it } ?: run {
                    reconciliationNeededState.value = true
                    warningState.value = if (addition.isSuccess) {
                        "New barcode is not available yet. Refresh before retrying."
                    } else {
                        "Could not confirm package creation: ${addition.error ?: "Network error"}. Verify before retrying to avoid duplicate barcodes."
                    }
                    return@launch
                }
            }
            if (item.itemCode.isBlank() && item.barcode.isBlank()) { reconciliationNeededState.value = true; warningState.value = "Server did not provide a barcode. No label was printed."; return@launch }
            // The server's CBM is used when positive, then the per-package estimate, then 0.
            val labelItem = item.copy(cbm = item.cbm.takeIf { it > 0.0 } ?: receipt.cbmPerPackage ?: 0.0)
            // The position is 1-based and falls back to 1 when the item is not listed; for
            // example, index 2 of 5 items prints as 3 of 5.
            val sequence = detailState.value.items.indexOfFirst { it.id == item.id }.coerceAtLeast(0) + 1
            val total = detailState.value.items.size.coerceAtLeast(1)
            val printResult = if (printDestinations.label() == "sunmi_built_in") {
                builtInPrinter.printItemLabel(detailState.value.shipment, labelItem, sequence, total)
            } else {
                printer.printLabel(
                    bluetoothDevice ?: throw IllegalArgumentException("No Bluetooth label printer selected"),
                    detailState.value.shipment, labelItem, showShipmentCode = true, showItemCode = true,
                    sequence = sequence, total = total,
                )
            }
            printResult.onSuccess {
                // The pending item is cleared only after a successful print; after a printer
                // failure it stays set, so the next tap retries this barcode.
                pendingItemState.value = null; sentCountState.intValue += 1; messageState.value = "Label ${sentCountState.intValue} sent · ${item.itemCode.ifBlank { item.barcode }}"
            }.onFailure {
                warningState.value = "Printer failed for ${item.itemCode.ifBlank { item.barcode }}: ${it.message ?: "Unknown error"}. Tap Print Label to retry THIS barcode."
            }
        } catch (cause: Exception) {
            // A missing Bluetooth printer also ends up here and blocks further prints.
            warningState.value = "Printing interrupted: ${cause.message ?: "Unknown error"}. Check the shipment before retrying."
            reconciliationNeededState.value = true
        } finally {
            printingState.value = false
        }
    }
}

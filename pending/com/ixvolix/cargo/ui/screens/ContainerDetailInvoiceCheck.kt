package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail

/**
 * Shows the invoice only when the shipment has a "final" invoice; otherwise the repository error,
 * or the no-invoice message naming the shipment number, is shown.
 */
private suspend fun containerDetailInvoiceCheck(
    repository: AmbCargoRepository,
    ship: Shipment,
    context: Context,
    busy: MutableState<Boolean>,
    selectedInvoice: MutableState<ShipmentDetail?>,
    error: MutableState<String?>
) {
    val result = repository.shipment(ship.id, true)
    // Cleared before branching so both success and failure release the busy state.
    busy.value = false
    if (result.isSuccess && result.value?.invoices?.any { it.invoiceType == "final" } == true)
        selectedInvoice.value = result.value
    else error.value = result.error ?: context.getString(R.string.container_ui_no_invoice, ship.shipmentNo)
}

package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem

/**
 * Reloads the receipt's shipment and looks for an item that was not in the
 * shipment shown before. If one is found it is offered for printing instead
 * of creating another item; otherwise the operator is asked to review the
 * shipment before retrying.
 */
internal suspend fun refreshShipmentAfterReceipt(
    repository: AmbCargoRepository,
    receipt: FastReceipt,
    detail: MutableState<ShipmentDetail>,
    pendingRetryPrintItem: MutableState<ShipmentItem?>,
    awaitingShipmentRefresh: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val refreshed = repository.shipment(receipt.shipmentId)
    if (refreshed.isSuccess) {
        // Take the old item ids before detail is replaced below; reading them afterwards would
        // make every item look already known.
        val prior = detail.value.items.map { it.id }.toSet()
        // Only the first unseen item is offered, even when the refreshed shipment has several.
        val newItem = refreshed.value!!.items.firstOrNull { item -> item.id !in prior }
        detail.value = refreshed.value!!
        if (newItem != null) {
            pendingRetryPrintItem.value = newItem
            awaitingShipmentRefresh.value = false
            message.value = "Barcode ${newItem.itemCode} recovered. Print this label without creating another item."
        } else {
            // awaitingShipmentRefresh stays true here, so the refresh is still pending.
            message.value = "No new item could be verified. Open shipment to review before retrying."
        }
    } else {
        message.value = refreshed.error ?: "Unable to refresh shipment"
    }
}

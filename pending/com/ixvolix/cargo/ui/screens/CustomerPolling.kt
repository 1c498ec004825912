package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.Shipment
import kotlinx.coroutines.delay

// Refreshes the customer and their shipments every 12 seconds.
private suspend fun pollCustomerDetail(
    repository: AmbCargoRepository,
    id: Int,
    customerState: MutableState<Customer?>,
    shipmentsState: MutableState<List<Shipment>>,
) {
    // This loop ends only when the coroutine is cancelled. The delay is where cancellation takes
    // effect.
    while (true) {
        delay(12000)
        val detail = repository.customer(id, true)
        // A failed refresh keeps the last shown values.
        if (detail.isSuccess) {
            customerState.value = detail.value?.first
            // A missing shipment list shows as empty.
            shipmentsState.value = detail.value?.second ?: emptyList()
        }
    }
}

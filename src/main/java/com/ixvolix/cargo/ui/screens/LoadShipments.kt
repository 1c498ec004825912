/*
 * Fetches shipments, passing the force flag through, and replaces the shipment state only when the
 * fetch succeeds.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment

internal suspend fun loadShipments(
    repository: AmbCargoRepository,
    force: Boolean,
    shipments: MutableState<List<Shipment>>,
) {
    val result = repository.shipments(forceRefresh = force)
    if (result.isSuccess) {
        // A successful result with a null value clears the list. A failure keeps the previous
        // list.
        shipments.value = result.value ?: emptyList()
    }
}

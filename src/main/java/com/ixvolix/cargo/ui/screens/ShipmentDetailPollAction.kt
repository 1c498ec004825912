package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ShipmentDetail
import kotlinx.coroutines.delay

// Reloads the shipment every six seconds while the screen is shown.
internal suspend fun pollShipmentDetail(
    repository: AmbCargoRepository,
    id: Int,
    detail: MutableState<ShipmentDetail?>
) {
    while (true) {
        delay(6_000)
        val current = repository.shipment(id, true)
        // Failed reloads keep the last detail. The loop ends only when its coroutine is cancelled.
        if (current.isSuccess) {
            detail.value = current.value
        }
    }
}

/*
 * Asks the repository to assign the container to the shipment, clears busy, then calls onSaved on
 * success or onError with the repository's message, falling back to unableAssignText.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment

internal suspend fun assignContainerSaveAction(
    repository: AmbCargoRepository,
    shipment: Shipment,
    containerId: Int,
    onSaved: () -> Unit,
    onError: (String) -> Unit,
    unableAssignText: String,
    busy: MutableState<Boolean>
) {
val result = repository.assignContainer(shipment.id, containerId)
    busy.value = false
    if (result.isSuccess) onSaved() else onError(result.error ?: unableAssignText)
}

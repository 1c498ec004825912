/*
 * Places each unstored item into a single storage location with one repository call per item. It
 * then clears the busy flag and either triggers a refresh or records the error.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.core.StorageLocation

private suspend fun placeUnstoredItems(
    unstored: List<ShipmentItem>,
    repository: AmbCargoRepository,
    location: StorageLocation,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>
) {
    // This stays null while every placement succeeds. Items placed before a failure stay placed.
    var failure: String? = null
    // Stops at the first item that could not be placed.
    for (item in unstored) {
        val r = repository.placeStorage(item.id, location.id)
        if (!r.isSuccess) { failure = r.error; break }
    }
    busy.value = false
    // An empty list makes no calls and still counts as success.
    if (failure == null) refresh.intValue++ else error.value = failure
}

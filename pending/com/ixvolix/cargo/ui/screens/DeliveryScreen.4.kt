package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ScanLookup
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.StorageLocation
import com.ixvolix.cargo.ui.components.PageTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marks a package code as scanned and looks it up when it belongs to the shipment,
// otherwise reports it as not part of the shipment.
private fun acceptCode(
    expected: Set<String>,
    scope: CoroutineScope,
    codeNotInShipmentTemplate: String,
    shipment: Shipment,
    scanned: MutableState<Set<String>>,
    repository: AmbCargoRepository,
    lastLookup: MutableState<ScanLookup?>,
    error: MutableState<String?>,
    raw: String,
) {
    // Codes are trimmed and upper-cased before the exact set lookup, so " ab12 " is checked as
    // "AB12"; expected codes only match if they are stored in that same form.
    val code = raw.trim().uppercase()
    when {
        code in expected -> {
            // Adding to a Set makes a repeated scan of the same code a no-op, and assigning a new
            // set is what lets observers see the change.
            scanned.value = scanned.value + code
            scope.launch {
                // The package counts as scanned before the lookup finishes, and a null lookup
                // result leaves the previous lastLookup in place.
                repository.scan(code).value?.let { lastLookup.value = it }
            }
        }

        else -> error.value = formatDeliveryString(codeNotInShipmentTemplate, code, shipment.shipmentNo)
    }
}

private fun LazyListScope.deliveryBody(
    canVerifyPackages: Boolean,
    shipment: Shipment,
    session: SessionStore,
    d: ShipmentDetail,
    refresh: MutableIntState,
    canViewFinance: Boolean,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    expected: Set<String>,
    scope: CoroutineScope,
    repository: AmbCargoRepository,
    codeNotInShipmentTemplate: String,
    id: Int,
    scanned: MutableState<Set<String>>,
    scanner: MutableState<Boolean>,
    lastLookup: MutableState<ScanLookup?>,
    chooseStorageText: String,
    locations: MutableState<List<StorageLocation>>,
    selectedLocation: MutableState<StorageLocation?>,
    context: Context,
    showPayment: MutableState<Boolean>,
    showDelivery: MutableState<Boolean>,
) {
    item {
        PageTitle(shipment.shipmentNo, "${shipment.containerSymbol} ${shipment.containerCode} · ${shipment.receiverName}", 0.dp) {
            IconButton(onClick = { refresh.intValue += 1 }) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
    item {
        Card(Modifier.fillMaxWidth()) {
            deliverySummaryCard(canViewFinance, shipment, d)
        }
    }
    error.value?.let { message ->
        item { deliveryErrorItem(message, refresh) }
    }
    when {
        busy.value -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    }
    // Package verification is offered once the shipment or its container has arrived and it is not yet unloaded.
    when {
        // && binds tighter than ||, so an "arrived" operational status is enough by itself, while
        // an "arrived" container only counts when the shipment is not "unloaded".
        canVerifyPackages && (shipment.operationalStatus == "arrived" || shipment.containerStatus == "arrived" && shipment.operationalStatus != "unloaded") -> item {
            verifyPackagesItem(expected, scope, repository, codeNotInShipmentTemplate, shipment, session, id, scanned, scanner, lastLookup, error, busy, refresh)
        }
    }
    when {
        // Storage assignment needs both one of these two statuses and the "storage.manage"
        // permission.
        shipment.operationalStatus in listOf("unloaded", "ready_for_pickup") && session.can("storage.manage") -> item {
            storageItem(d, chooseStorageText, scope, repository, locations, selectedLocation, error, busy, refresh)
        }
    }
    item { Spacer(modifier = Modifier.height(4.dp)) }
    // A stable key per item keeps row state attached to the same item when the list changes.
    items(d.items, key = ::shipmentItemKey) { item ->
        ItemRow(item, session)
    }
    // Photos are shown only for an item lookup that has at least one photo.
    lastLookup.value
        ?.takeIf { it.type == "item" && it.photos.isNotEmpty() }
        ?.let { lookup ->
            item { lookupPhotosItem(context, lookup, session) }
        }
    item { paymentItem(d, session, showPayment, showDelivery) }
}

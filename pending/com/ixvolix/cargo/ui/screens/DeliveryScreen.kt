package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.components.CargoRowCard
import com.ixvolix.cargo.ui.components.EmptyState
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.GhostButton
import com.ixvolix.cargo.ui.components.ListLoadingSkeleton
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowSoft
import com.ixvolix.cargo.ui.theme.Charcoal
import java.util.Locale
import kotlin.comparisons.compareBy

/**
 * Formats with the device's default locale, so digits and separators follow the user's settings.
 */
private fun formatDeliveryString(template: String, vararg args: Any?): String =
    String.format(Locale.getDefault(), template, *args)

@Composable
fun DeliveryListScreen(session: SessionStore, repository: AmbCargoRepository, nav: NavController, initialTab: Int = 0, refreshKey: Long = 0L) {
    val canDelivery = session.can("delivery.view")
    val canStorage = session.can("storage.view")
    val canScan = session.can("items.view") || session.can("items.edit") || session.can("storage.manage")
    val canFinance = session.can("payments.view") || session.can("invoices.view")
    val availableTabs = remember(canDelivery, canStorage, initialTab) {
        // When neither permission is granted, the list falls back to initialTab clamped to 0..1,
        // so it is never empty and first() below cannot throw.
        buildList { if (canDelivery) add(0); if (canStorage) add(1) }.ifEmpty { listOf(initialTab.coerceIn(0, 1)) }
    }
    var tab by remember(initialTab, canDelivery, canStorage) {
        // An initialTab the user may not see is replaced by the first permitted tab.
        mutableIntStateOf(if (availableTabs.contains(initialTab)) initialTab else availableTabs.first())
    }
    var shipments by remember(repository) { mutableStateOf(repository.peekShipments().orEmpty()) }
    // Loading starts true only when the repository has no cached list; cached rows show at once
    // while the reload runs.
    var loading by remember(repository) { mutableStateOf(repository.peekShipments() == null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(refresh, refreshKey) {
        // Forces a reload only after a manual refresh or with a nonzero refreshKey; the first run
        // lets the repository answer without forcing.
        val r = repository.shipments(force = refresh > 0 || refreshKey > 0)
        loading = false
        if (r.isSuccess) { shipments = r.value.orEmpty(); error = null } else error = r.error
    }
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(repository, owner) {
        // Reloads each time the screen resumes. Failures are dropped here, so the error block
        // reflects only the refresh-driven loads above.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val r = repository.shipments()
            if (r.isSuccess) shipments = r.value.orEmpty()
        }
    }
    // Statuses sort as arrived, unloaded, ready_for_pickup, then in_transit; any other status
    // would rank 99, though the filter below admits only these four.
    val destinationPriority = mapOf("arrived" to 0, "unloaded" to 1, "ready_for_pickup" to 2, "in_transit" to 3)
    // Ties within a status break by ETA, earliest first; a shipment with no ETA sorts after every
    // dated one of its status through Long.MAX_VALUE.
    val active = shipments.filter { it.operationalStatus in listOf("in_transit", "arrived", "unloaded", "ready_for_pickup") }
        .sortedWith(compareBy<Shipment>(remember { { s: Shipment -> destinationPriority[s.operationalStatus] ?: 99 } }, remember { { s: Shipment -> s.etaAt?.time ?: Long.MAX_VALUE } }))
    // Tab 0 holds every active shipment except ready_for_pickup; tab 1 holds only
    // ready_for_pickup.
    val rows = if (tab == 0) active.filter { it.operationalStatus != "ready_for_pickup" } else active.filter { it.operationalStatus == "ready_for_pickup" }
    val notAssignedText = stringResource(R.string.not_assigned)
    Column(Modifier.fillMaxSize()) {
        // A single tab with value 1 means storage only; any other single tab is delivery.
        val title = if (availableTabs.size == 1 && availableTabs.first() == 1) stringResource(R.string.storage) else if (availableTabs.size == 1) stringResource(R.string.delivery) else stringResource(R.string.delivery_storage)
        PageTitle(title, stringResource(R.string.delivery_workflow_hint)) { IconButton(onClick = { refresh++ }) { Icon(Icons.Default.Refresh, null) } }

        if (tab == 0) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = AmbYellowSoft),
                border = BorderStroke(1.dp, AmbYellow)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.delivery_driver_action_hint), color = Charcoal, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    GhostButton(stringResource(R.string.scan_item)) { nav.navigate("scan?mode=delivery") }
                    if (canScan) {
                        GhostButton(stringResource(R.string.show_delivery_qr_title)) { nav.navigate("scan?receive=true") }
                    }
                }
            }
        }
        if (availableTabs.size > 1) {
            // Maps the tab value to its position in the row; the clamp keeps a missing value at
            // position 0 instead of -1.
            TabRow(selectedTabIndex = availableTabs.indexOf(tab).coerceAtLeast(0), modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                availableTabs.forEach { value -> Tab(selected = tab == value, onClick = { tab = value }, text = { Text(stringResource(if (value == 0) R.string.delivery else R.string.storage)) }) }
            }
        }
        error?.let { ErrorBlock(it) { refresh++ } }
        // The skeleton replaces the list only while nothing is loaded yet; during a reload the
        // previous rows stay visible.
        if (loading && shipments.isEmpty()) ListLoadingSkeleton()
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            if (rows.isEmpty()) item {
                EmptyState(stringResource(R.string.delivery_empty_title), stringResource(R.string.delivery_empty_hint))
            }
            items(rows, key = { it.id }) { shipment ->
                CargoRowCard(shipment, notAssignedText, detailLabel = stringResource(if (canFinance) R.string.finance else R.string.freight_label)) {
                    if (canFinance) nav.navigate("finance/${shipment.id}") else nav.navigate("shipment/${shipment.id}")
                }
            }
        }
    }
}

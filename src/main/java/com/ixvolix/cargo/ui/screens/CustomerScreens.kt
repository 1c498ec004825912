package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.ui.components.ClickableRecord
import com.ixvolix.cargo.ui.components.CompactCard
import com.ixvolix.cargo.ui.components.ContainerBadge
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.ListLoadingSkeleton
import com.ixvolix.cargo.ui.components.Metric
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.components.StatusChip
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.launch

/** The signed-in customer's shipments: the cached list at once, then the server's (forced on a pull). */
@Composable
private fun rememberMyShipments(repository: AmbCargoRepository, refreshToken: Long): Pair<List<Shipment>?, String?> {
    var shipments by remember { mutableStateOf(repository.peekMyShipments()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(refreshToken) {
        val result = repository.myShipments(forceRefresh = refreshToken > 0)
        result.value?.let { shipments = it }
        error = result.error
    }
    return shipments to error
}

private fun LazyListScope.shipmentRows(shipments: List<Shipment>?, error: String?, onOpenShipment: (Int) -> Unit) {
    when {
        error != null && shipments == null -> item { ErrorBlock(error) }
        shipments == null -> item { ListLoadingSkeleton() }
        shipments.isEmpty() -> item { Text(stringResource(R.string.no_shipments_yet), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        else -> items(shipments, key = { it.id }) { s ->
            Column(Modifier.padding(horizontal = 16.dp)) {
                ClickableRecord(
                    title = s.shipmentNo,
                    subtitle = listOf(s.originName, s.destinationName).filter { it.isNotBlank() }.joinToString(" → "),
                    meta = stringResource(R.string.packages_cbm, s.itemCount, s.totalCbm),
                    onClick = { onOpenShipment(s.id) },
                    trailing = { StatusChip(s.operationalStatus.ifBlank { s.status }) }
                )
            }
        }
    }
}

@Composable
fun CustomerHomeScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    onOpenShipment: (Int) -> Unit,
    onOpenShipments: () -> Unit,
    onTrack: () -> Unit,
    refreshToken: Long
) {
    val (shipments, error) = rememberMyShipments(repository, refreshToken)
    val user = session.user
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.greeting, user?.name.orEmpty()), color = AmbBlack, fontSize = 22.sp, fontWeight = FontWeight.Black)
                if (!user?.customerNo.isNullOrBlank()) Text(stringResource(R.string.customer_no, user?.customerNo.orEmpty()), color = AmbNavy, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.my_shipments_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Metric(stringResource(R.string.shipments), shipments?.size?.toString() ?: "—", Modifier.weight(1f))
                Metric(stringResource(R.string.total_cbm), "%.2f".format(shipments.orEmpty().sumOf { it.totalCbm }), Modifier.weight(1f))
            }
        }
        item {
            Button(onClick = onTrack, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)) {
                Icon(Icons.Default.Search, null)
                Text(stringResource(R.string.track_cargo), Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
            }
        }
        item {
            PageTitle(stringResource(R.string.recent_shipments)) {
                TextButton(onClick = onOpenShipments) { Text(stringResource(R.string.view_all_shipments)) }
            }
        }
        shipmentRows(shipments?.sortedByDescending { repository.shipmentActivityMillis(it) }?.take(5), error, onOpenShipment)
    }
}

@Composable
fun CustomerShipmentsScreen(
    repository: AmbCargoRepository,
    onOpenShipment: (Int) -> Unit,
    refreshToken: Long
) {
    val (shipments, error) = rememberMyShipments(repository, refreshToken)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { PageTitle(stringResource(R.string.my_shipments), stringResource(R.string.my_shipments_hint)) }
        shipmentRows(shipments, error, onOpenShipment)
    }
}

@Composable
fun CustomerShipmentDetailScreen(
    repository: AmbCargoRepository,
    id: Int,
    onBack: () -> Unit,
    refreshKey: Long
) {
    var detail by remember(id) { mutableStateOf<ShipmentDetail?>(repository.peekMyShipment(id)) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    LaunchedEffect(id, refreshKey) {
        val result = repository.myShipment(id, forceRefresh = refreshKey > 0)
        result.value?.let { detail = it }
        error = result.error
    }
    val current = detail
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { BackHeader(current?.shipment?.shipmentNo ?: stringResource(R.string.shipment_details), current?.let { stringResource(R.string.shipment_details) }, onBack) }
        if (error != null) item { ErrorBlock(error.orEmpty()) }
        if (current == null) {
            if (error == null) item { ListLoadingSkeleton() }
            return@LazyColumn
        }
        val s = current.shipment
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusChip(s.operationalStatus.ifBlank { s.status })
                if (s.originName.isNotBlank() || s.destinationName.isNotBlank()) Text("${s.originName} → ${s.destinationName}", color = AmbBlack)
                ContainerBadge(null, s.containerCode, s.containerSymbol, s.containerStatus)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Metric(stringResource(R.string.packages), current.items.size.toString(), Modifier.weight(1f))
                    Metric(stringResource(R.string.total_cbm), "%.2f".format(current.items.sumOf { it.cbm }), Modifier.weight(1f))
                    if (current.financials.invoiceTotal > 0) Metric(stringResource(R.string.balance_due), "%.2f %s".format(current.financials.balance, current.financials.currency), Modifier.weight(1f))
                }
            }
        }
        item { PageTitle(stringResource(R.string.packages)) }
        if (current.items.isEmpty()) item { Text(stringResource(R.string.no_packages), Modifier.padding(horizontal = 16.dp)) }
        items(current.items, key = { it.id }) { item ->
            Column(Modifier.padding(horizontal = 16.dp)) {
                CompactCard {
                    Column(Modifier.weight(1f)) {
                        Text(item.itemCode, color = AmbBlack, fontWeight = FontWeight.Bold)
                        Text(item.description, fontSize = 13.sp)
                        Text(stringResource(R.string.packages_cbm, item.quantity, item.cbm), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    if (item.status.isNotBlank()) StatusChip(item.status)
                }
            }
        }
    }
}

@Composable
fun CustomerProfileScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChange: (String) -> Unit,
    onLogout: () -> Unit,
    refreshToken: Long
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    var user by remember { mutableStateOf(session.user) }
    var language by remember { mutableStateOf(session.language) }
    LaunchedEffect(refreshToken) {
        if (refreshToken > 0) repository.me().value?.let { user = it }
    }
    Column(Modifier.fillMaxSize().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageTitle(stringResource(R.string.customer_account), stringResource(R.string.customer_account_hint))
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CompactCard {
                Column(Modifier.weight(1f)) {
                    Text(user?.name.orEmpty(), color = AmbBlack, fontWeight = FontWeight.Black, fontSize = 17.sp)
                    if (!user?.email.isNullOrBlank()) Text(user?.email.orEmpty(), fontSize = 13.sp)
                    if (!user?.customerNo.isNullOrBlank()) Text(stringResource(R.string.customer_no, user?.customerNo.orEmpty()), color = AmbNavy, fontSize = 13.sp)
                }
            }
            Text(stringResource(R.string.app_language), color = AmbBlack, fontWeight = FontWeight.Bold)
            LanguageChips(language) {
                language = it
                session.language = it
                onLanguageChange(it)
            }
            OutlinedButton(
                onClick = {
                    busy.value = true
                    scope.launch { logoutAndReset(repository, onLogout, busy) }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) { Text(stringResource(R.string.logout), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
        }
    }
}

/*
 * Looks up a scanned or typed barcode and shows what it matches. Codes come from three sources:
 * the camera dialog, the hardware scanner bridge, or the text field with its search button. All
 * three feed the local lookup function. It calls repository.scan in a coroutine and writes the
 * shared busy, error and result states that drive the lower part of the layout. A hit on a
 * shipment alone navigates straight to that shipment. An item hit is drawn as an item card with
 * photos, and the remaining shipment hits get a summary card. Hardware codes are collected only
 * while the screen is resumed and the navigation route is "scan", and a change of refreshKey
 * repeats the last lookup.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ScanLookup
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.scanner.BarcodeScannerDialog
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.ui.components.AuthenticatedImage
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.components.RecordLeadingIcon
import com.ixvolix.cargo.ui.components.RecordLeadingKind
import com.ixvolix.cargo.ui.components.RecordPhotoLeading
import com.ixvolix.cargo.ui.components.StatusChip
import com.ixvolix.cargo.ui.components.displayDateTime
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbLine
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowSoft
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * refreshKey acts as a trigger: each new value above zero reruns the lookup for whatever code is
 * held, while the default zero never does.
 */
@Composable
fun ScanLookupScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    nav: NavController,
    refreshKey: Long = 0
) {
    val context = LocalContext.current
    // This holds both the text field contents and the last looked-up code, because lookup writes
    // the trimmed value back here; a refresh therefore repeats exactly what the field shows.
    val code = remember { mutableStateOf("") }
    // This is set only for hits that do not navigate away, and it is cleared when a lookup fails
    // or opens a shipment directly.
    val result = remember { mutableStateOf<ScanLookup?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scanner = remember { mutableStateOf(false) }
    // This holds the job of the running lookup so the next call can cancel it before launching its
    // own.
    val pending = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Blank input returns at once and leaves any earlier result or error on screen. Other input is
    // trimmed first, so "  AB12 " is both stored in the field and sent as "AB12".
    fun lookup(value: String) {
        if (value.isBlank()) return
        code.value = value.trim()
        busy.value = true
        error.value = null
        // A lookup still running is cancelled, so only the newest one sets the result and busy.
        pending.value?.cancel()
        pending.value = scope.launch {
            // The repository reply exposes isSuccess, value and error, and these choose among the
            // three outcomes below.
            val response = repository.scan(code.value)
            // busy is cleared before branching, so the progress bar ends on success and failure
            // alike; a cancelled job never gets here, and its replacement clears busy instead.
            busy.value = false
            if (response.isSuccess) {
                val found = response.value
                val shipment = found?.shipment
                // A plain shipment hit opens the shipment directly.
                if (found?.item == null && shipment != null) {
                    result.value = null
                    nav.navigate("shipment/${shipment.id}")
                } else {
                    result.value = found
                }
            } else {
                // On failure the earlier result is dropped so the error block is not drawn beside
                // a stale card.
                result.value = null
                error.value = response.error
            }
        }
    }
    // The hardware collector below outlives single recompositions, so it calls through this
    // updated state to reach the newest lookup closure; it also closes the camera dialog, in case
    // a hardware code arrives while the dialog is open.
    val latestLookup = rememberUpdatedState<(String) -> Unit> { value ->
        scanner.value = false
        lookup(value)
    }
    // repeatOnLifecycle starts collection each time the screen reaches RESUMED and cancels it when
    // the screen drops below that state. Cancelling runs the finally block in collectScanRequests,
    // which ends capture. Both stages restart if the lifecycle owner or the NavController changes.
    LaunchedEffect(lifecycleOwner, nav) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            collectScanRequests(nav) { latestLookup.value(it) }
        }
    }
    // This also runs on first composition; a zero key or a blank code skips it, so entering the
    // screen does not fire a lookup by itself.
    LaunchedEffect(refreshKey) {
        if (refreshKey > 0 && code.value.isNotBlank()) lookup(code.value)
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        PageTitle(
            title = stringResource(R.string.scan_package),
            subtitle = stringResource(R.string.barcode_lookup),
            0.dp
        )
        // The yellow card only raises the scanner flag; the dialog itself is drawn at the end of
        // this function, outside the scrolling column.
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = AmbYellow)) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    modifier = Modifier.size(62.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = AmbBlack,
                    contentColor = AmbYellow
                ) {
                    Box(contentAlignment = Alignment.Center) { QrLogo(Modifier.size(27.dp)) }
                }
                Text(stringResource(R.string.scan_now), color = AmbBlack, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                Text(stringResource(R.string.scan_first_hint), color = AmbBlack.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
                Button(
                    onClick = { scanner.value = true },
                    modifier = Modifier.fillMaxWidth().height(47.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmbBlack, contentColor = AmbYellow)
                ) {
                    Icon(Icons.Default.QrCodeScanner, null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.scan_button), fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.manual_lookup), color = AmbBlack, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(7.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field edits code directly, and the search button looks up whatever text it
            // currently holds.
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.barcode_lookup)) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            FilledIconButton(
                onClick = { lookup(code.value) },
                modifier = Modifier.size(54.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = AmbYellow, contentColor = AmbBlack)
            ) {
                Icon(Icons.Default.Search, null)
            }
        }
        if (busy.value) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = AmbBlack, trackColor = AmbYellowSoft)
        }
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            ErrorBlock(it, Modifier.fillMaxWidth())
        }
        result.value?.let { found ->
            Spacer(Modifier.height(14.dp))
            val item = found.item
            val shipment = found.shipment
            // The item card needs both type exactly "item" and a non-null item. Because lookup
            // navigates away whenever item is null and a shipment is present, the shipment branch
            // below is reached only when an item exists, the type is not "item", and a shipment is
            // present.
            if (found.type == "item" && item != null) {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = AmbWhite)) {
                    Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RecordPhotoLeading(
                                photoUrl = found.photos.firstOrNull { it.isNotBlank() },
                                session = session,
                                size = 54.dp,
                                fallbackTint = Color(0xFFEA580C)
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(item.itemCode, color = AmbBlack, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                                Text(item.description, fontWeight = FontWeight.SemiBold)
                                // "%.2f" rounds to two decimals, so a cbm of 1.2345 shows as 1.23.
                                // Kotlin's format uses the default locale, so the decimal
                                // separator can be a comma.
                                Text(stringResource(R.string.shipment_id_cbm, item.shipmentId, "%.2f".format(item.cbm)), color = AmbMuted)
                            }
                        }
                        Text("${stringResource(R.string.qty)}: ${item.quantity}  ·  ${"%.2f".format(item.cbm)} CBM", style = MaterialTheme.typography.bodySmall)
                        // The dimensions line appears if any single measure is positive, so 0 × 40
                        // × 0 cm is still shown.
                        if (item.lengthCm > 0 || item.widthCm > 0 || item.heightCm > 0) {
                            Text("${stringResource(R.string.dimensions)}: ${item.lengthCm} × ${item.widthCm} × ${item.heightCm} cm", style = MaterialTheme.typography.bodySmall)
                        }
                        if (item.weightKg > 0) {
                            Text("${stringResource(R.string.weight_short)}: ${item.weightKg} kg", style = MaterialTheme.typography.bodySmall)
                        }
                        item.containerId?.let { containerId ->
                            Text("${stringResource(R.string.container)}: #$containerId", style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            text = stringResource(
                                R.string.added_updated,
                                displayDateTime(item.createdAt),
                                displayDateTime(item.updatedAt.ifBlank { item.createdAt })
                            ),
                            color = AmbMuted,
                            fontSize = 11.sp
                        )
                        if (item.storageLabel.isNotBlank()) {
                            Surface(shape = RoundedCornerShape(50), color = AmbYellowSoft) {
                                Text(
                                    stringResource(R.string.storage_label, item.storageLabel),
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                    color = AmbBlack,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            StatusChip(item.status)
                            StatusChip(
                                if (found.financials.balance <= 0.009) "paid" else stringResource(
                                    R.string.balance_line,
                                    found.financials.currency,
                                    "%.2f".format(found.financials.balance)
                                ),
                                if (found.financials.balance <= 0.009) "paid" else "unpaid"
                            )
                        }
                        // The button opens the parent shipment by item.shipmentId, using the same
                        // "shipment/{id}" route as the direct navigation in lookup.
                        Button(
                            onClick = { nav.navigate("shipment/${item.shipmentId}") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)
                        ) {
                            Text(stringResource(R.string.open_parent_shipment), fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.width(7.dp))
                            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(17.dp))
                        }
                    }
                }
                // The strip lists every entry in photos, blank ones included, whereas the leading
                // photo above skips blanks.
                if (found.photos.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Items are addressed by index with no stable key, so each cell reads its
                        // URL from the list position.
                        items(found.photos.size) { index ->
                            val photo = found.photos[index]
                            Surface(
                                modifier = Modifier.size(92.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = AmbWhite,
                                border = BorderStroke(1.dp, AmbLine)
                            ) {
                                AuthenticatedImage(
                                    imageUrl = photo,
                                    session = session,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    fallbackIcon = Icons.Default.AccountCircle,
                                    fallbackTint = AmbMuted
                                )
                            }
                        }
                    }
                }
            } else if (shipment != null) {
                // Within what lookup stores, this card shows only for a result that carries an
                // item whose type is not "item", together with a shipment.
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                    Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RecordLeadingIcon(
                                kind = RecordLeadingKind.SHIPMENT,
                                tint = Color(0xFF2564EB)
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(shipment.shipmentNo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                                Text("${shipment.senderName} → ${shipment.receiverName}")
                            }
                        }
                        Text(
                            text = stringResource(
                                R.string.created_updated,
                                displayDateTime(shipment.createdAt),
                                displayDateTime(shipment.updatedAt.ifBlank { shipment.createdAt })
                            ),
                            color = AmbMuted,
                            fontSize = 11.sp
                        )
                        // Operational and financial status get separate chips, both taken from the
                        // shipment as given.
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) { StatusChip(shipment.operationalStatus); StatusChip(shipment.financialStatus) }
                        Button(
                            onClick = { nav.navigate("shipment/${shipment.id}") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)
                        ) { Text(stringResource(R.string.open_details), fontWeight = FontWeight.ExtraBold) }
                    }
                }
            }
        }
    }
    // The dialog stays up while the flag is true. Dismissing it clears the flag, and so does a
    // code, which then runs the same lookup as the manual search.
    if (scanner.value) {
        BarcodeScannerDialog(
            onDismiss = { scanner.value = false },
            onCode = { value ->
                scanner.value = false
                lookup(value)
            }
        )
    }
}

// The scan screen's mark: a QR symbol in the surrounding content colour.
@Composable
private fun QrLogo(modifier: Modifier) {
    Icon(Icons.Default.QrCode2, contentDescription = null, modifier = modifier)
}

// Hardware scanner codes reach this screen only while it is the current destination; capture ends
// when the collection is cancelled.
private suspend fun collectScanRequests(nav: NavController, onCode: (String) -> Unit) {
    // Capture begins before collection starts, and endCapture sits in finally so it also runs when
    // repeatOnLifecycle cancels this coroutine.
    HardwareBarcodeBridge.beginCapture()
    try {
        // Codes that arrive while the current route is not exactly "scan" are passed over by this
        // collector rather than handed to onCode.
        HardwareBarcodeBridge.scans.collect { code -> if (nav.currentDestination?.route == "scan") onCode(code) }
    } finally {
        HardwareBarcodeBridge.endCapture()
    }
}

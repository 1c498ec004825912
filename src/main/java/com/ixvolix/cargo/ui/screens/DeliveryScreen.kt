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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambYellow
import com.ixvolix.cargo.ui.theme.ambYellowDark
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import com.ixvolix.cargo.core.ScanLookup
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.StorageLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixvolix.cargo.ui.components.StatusChip
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.ui.components.localizedStatusText
import com.ixvolix.cargo.util.ambImageRequest
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.Color
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbNavy700
import com.ixvolix.cargo.ui.theme.Navy
import android.Manifest
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.scanner.BarcodeScannerDialog
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.heightIn
import androidx.core.content.ContextCompat
import com.ixvolix.cargo.ui.components.SignatureState
import com.ixvolix.cargo.util.createCameraFile
import java.io.File
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import com.ixvolix.cargo.ui.components.SmallField
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.PhotoCamera
import com.ixvolix.cargo.ui.components.SignaturePad
import androidx.compose.material3.Checkbox
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.ixvolix.cargo.ui.components.CompactCard
import com.ixvolix.cargo.ui.components.LoadingBlock
import com.ixvolix.cargo.ui.components.RecordPhotoLeading
import com.ixvolix.cargo.util.copyUriToCache

/**
 * Formats with the device's default locale, so numeric arguments follow local separators; the
 * callers here pass the normalized code first and the shipment number second.
 */
private fun formatDeliveryString(template: String, vararg args: Any?): String =
    String.format(Locale.getDefault(), template, *args)

/**
 * Builds the shipment list: permissions decide which tabs exist, and the repository's cached list
 * is shown at once. A LaunchedEffect loads or force-reloads the list, and a lifecycle-bound loop
 * reloads it on every resume. Each row opens either the delivery workspace or the plain shipment
 * page, depending on finance permission.
 */
@Composable
fun DeliveryListScreen(session: SessionStore, repository: AmbCargoRepository, nav: NavController, initialTab: Int = 0, refreshKey: Long = 0L) {
    // Each flag is read from the session on every recomposition of this screen.
    val canDelivery = session.can("delivery.view")
    val canStorage = session.can("storage.view")
    // Scanning counts as allowed when any one of these three permissions is held; here it only
    // decides whether the receive-QR button is shown.
    val canScan = session.can("items.view") || session.can("items.edit") || session.can("storage.manage")
    val canFinance = session.can("payments.view") || session.can("invoices.view")
    // Tab values are fixed: 0 is delivery and 1 is storage. When neither view permission is held,
    // the list falls back to initialTab clamped into 0..1, so it is never empty and first() below
    // cannot fail; for example, initialTab 5 with no permissions gives [1].
    val availableTabs = remember(canDelivery, canStorage, initialTab) {
        buildList { if (canDelivery) add(0); if (canStorage) add(1) }.ifEmpty { listOf(initialTab.coerceIn(0, 1)) }
    }
    // If the requested tab is not offered, the first offered one is used: initialTab 0 with only
    // storage.view gives tab 1. The state is rebuilt whenever initialTab or either permission
    // changes, which resets any tab the user picked.
    var tab by remember(initialTab, canDelivery, canStorage) {
        mutableIntStateOf(if (availableTabs.contains(initialTab)) initialTab else availableTabs.first())
    }
    // Seeded from the repository's cached list so rows appear before any network call. loading
    // starts true only when there is no cache at all, so a cached empty list goes straight to the
    // empty state instead of the skeleton.
    var shipments by remember(repository) { mutableStateOf(repository.peekShipments().orEmpty()) }
    var loading by remember(repository) { mutableStateOf(repository.peekShipments() == null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter bumped by the refresh button and by the error retry; any value above zero turns the
    // next load into a forced one.
    var refresh by remember { mutableIntStateOf(0) }
    // The first run (refresh 0, refreshKey 0) loads without forcing; after one tap refresh is 1
    // and the load is forced. loading is cleared whether or not the load succeeded, and a failure
    // keeps the previous shipments and only sets the error.
    LaunchedEffect(refresh, refreshKey) {
        val r = repository.shipments(forceRefresh = refresh > 0 || refreshKey > 0)
        loading = false
        if (r.isSuccess) { shipments = r.value.orEmpty(); error = null } else error = r.error
    }
    val owner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the screen reaches RESUMED and cancels it when
    // the screen drops below, so coming back from another screen reloads the list without forcing.
    // Failures here leave both shipments and error untouched.
    LaunchedEffect(repository, owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val r = repository.shipments()
            if (r.isSuccess) shipments = r.value.orEmpty()
        }
    }
    // Lower numbers sort first: arrived, then unloaded, ready_for_pickup, in_transit. The 99
    // fallback in the comparator covers statuses missing from the map.
    val destinationPriority = mapOf("arrived" to 0, "unloaded" to 1, "ready_for_pickup" to 2, "in_transit" to 3)
    // Ties within a status break by shipment number.
    val active = shipments.filter { it.operationalStatus in listOf("in_transit", "arrived", "unloaded", "ready_for_pickup") }
        .sortedWith(compareBy<Shipment>(remember { { s: Shipment -> destinationPriority[s.operationalStatus] ?: 99 } }, remember { { s: Shipment -> shipmentNoKey(s) } }))
    // The delivery tab (0) shows in_transit, arrived and unloaded shipments; the storage tab shows
    // only ready_for_pickup. Both keep the priority order, so on the delivery tab an arrived
    // shipment lists above an in_transit one.
    val rows = if (tab == 0) active.filter { it.operationalStatus != "ready_for_pickup" } else active.filter { it.operationalStatus == "ready_for_pickup" }
    val notAssignedText = stringResource(R.string.not_assigned)
    Column(Modifier.fillMaxSize()) {
        // One offered tab gives a single-purpose title (storage when that tab is 1, delivery
        // otherwise); two tabs give the combined title.
        val title = if (availableTabs.size == 1 && availableTabs.first() == 1) stringResource(R.string.storage) else if (availableTabs.size == 1) stringResource(R.string.delivery) else stringResource(R.string.delivery_storage)
        PageTitle(title, stringResource(R.string.delivery_workflow_hint)) { IconButton(onClick = { refresh++ }) { Icon(Icons.Default.Refresh, null) } }

        // The driver action card appears only on the delivery tab. Its scan button opens the scan
        // route in delivery mode for everyone who sees the tab, while the receive button needs
        // canScan.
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
        // With a single tab there is nothing to switch, so the tab row is left out.
        if (availableTabs.size > 1) {
            // indexOf maps the tab value to its position in availableTabs; coerceAtLeast(0) keeps
            // a value that is not in the list from giving -1.
            TabRow(selectedTabIndex = availableTabs.indexOf(tab).coerceAtLeast(0), modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                availableTabs.forEach { value -> Tab(selected = tab == value, onClick = { tab = value }, text = { Text(stringResource(if (value == 0) R.string.delivery else R.string.storage)) }) }
            }
        }
        // The error block shows above the list, next to any rows already loaded; its retry bumps
        // the counter the same way the refresh button does.
        error?.let { ErrorBlock(it) { refresh++ } }
        // The skeleton appears only on a cold start (loading with nothing to show); once any
        // shipments exist, later loads keep the list on screen.
        if (loading && shipments.isEmpty()) ListLoadingSkeleton()
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // The empty state is a list item and shows whenever the current tab has no rows,
            // including after a failed first load, where it sits under the error block.
            if (rows.isEmpty()) item {
                EmptyState(stringResource(R.string.delivery_empty_title), stringResource(R.string.delivery_empty_hint))
            }
            // Rows are keyed by shipment id so they keep their identity across reloads and
            // reordering; LazyColumn requires these keys to be unique.
            items(rows, key = { it.id }) { shipment ->
                CargoRowCard(shipment, notAssignedText, detailLabel = stringResource(if (canFinance) R.string.finance else R.string.freight_label)) {
                    // With finance permission the row opens the delivery workspace route
                    // (delivery/{id}); otherwise it opens the shipment route.
                    if (canFinance) nav.navigate("delivery/${shipment.id}") else nav.navigate("shipment/${shipment.id}")
                }
            }
        }
    }
}

// Accessors that read and write the screen's state holders.
private var MutableIntState.tab: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<List<Shipment>>.shipments: List<Shipment>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.error: String
    get() = value
    set(value) { this.value = value }

/**
 * Used as refresh.refresh++ by RefreshIconButton; it writes intValue, so an effect keyed on that
 * value restarts.
 */
private var MutableIntState.refresh: Int
    get() = intValue
    set(value) { intValue = value }

// Unknown statuses sort after all known ones.
private fun statusPriority(destinationPriority: Map<*, Int>, shipment: Shipment): Int = destinationPriority[shipment.operationalStatus] ?: 9
/**
 * Secondary sort key, compared as plain strings: "S10" sorts before "S9" because '1' precedes '9'.
 */
private fun shipmentNoKey(shipment: Shipment): String = shipment.shipmentNo

/**
 * Bumps the given counter through the refresh extension property; when the holder is one a load
 * effect is keyed on, that load restarts on the next composition.
 */
@Composable
private fun RefreshIconButton(
    refresh: MutableIntState
) = IconButton(onClick = { refresh.refresh++ }) { Icon(Icons.Default.Refresh, null) }

/**
 * Arrival banner row: a dark tile with the scanner icon, a title and hint that take the remaining
 * width, and, only with canScan, a button that opens the plain scan route with no mode.
 */
@Composable
private fun ColumnScope.ArrivalCardContent(
    canScan: Boolean,
    nav: NavController
) {
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Surface sets contentColor, so the icon inside is tinted without a tint of its own.
        Surface(
            modifier = Modifier.size(42.dp),
            shape = RoundedCornerShape(13.dp),
            color = ambBlack,
            contentColor = ambYellow
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.QrCodeScanner, null) }
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) lets the text column take all the width that the tile and the button leave,
        // which pushes the button to the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.arrival_workflow), color = ambBlack, fontWeight = FontWeight.ExtraBold)
            Text(stringResource(R.string.arrival_workflow_hint), color = ambMuted, style = MaterialTheme.typography.bodySmall)
        }
        if (canScan) {
            IconButton(
                onClick = { nav.navigate("scan") }
            ) { Icon(Icons.Default.QrCodeScanner, null, tint = ambYellowDark) }
        }
    }
}

/**
 * One Tab per offered value. Selection compares the tab value, not the index, and a tap writes the
 * value straight into the shared holder, so the caller recomposes with the new tab.
 */
@Composable
private fun DeliveryTabs(
    availableTabs: List<Int>,
    tab: MutableIntState
) {
    availableTabs.forEach { destinationTab ->
        Tab(
            selected = tab.tab == destinationTab,
            onClick = { tab.tab = destinationTab },
            text = { destinationTabTitle(destinationTab) },
            icon = { destinationTabIcon(destinationTab) }
        )
    }
}

/**
 * Value 0 gets the current-shipment title; every other value falls to the storage title.
 */
@Composable
fun destinationTabTitle(destinationTab: Int) {
    Text(stringResource(if (destinationTab == 0) R.string.current_shipment else R.string.storage))
}

/**
 * Same 0-versus-other split as the title: the truck icon for 0, the package icon otherwise.
 */
@Composable
fun destinationTabIcon(destinationTab: Int) {
    Icon(
        if (destinationTab == 0) Icons.Filled.LocalShipping else Icons.Filled.Inventory2,
        contentDescription = null
    )
}

/**
 * Writes intValue + 1; any LaunchedEffect keyed on this holder's value restarts on the next
 * composition.
 */
fun refreshDeliveryList(refresh: MutableIntState) {
    refresh.intValue = refresh.intValue + 1
}

/**
 * Lazy rows addressed by index, with keys taken from each shipment's id. When rows is empty, a
 * single message item names what is missing for the selected tab: destinations for 0, storage for
 * anything else.
 */
internal fun LazyListScope.deliveryItems(rows: List<Shipment>, nav: NavController, notAssigned: String, canFinance: Boolean, tab: MutableIntState) {
    items(rows.size, key = { rows[it].id }) { i ->
        deliveryRowContent(rows, nav, notAssigned, canFinance, i)
    }
    // Empty-state message for the selected tab
    if (rows.isEmpty()) item {
        Text(
            stringResource(if (tab.intValue == 0) R.string.no_active_destination else R.string.no_storage_ready),
            Modifier.padding(20.dp)
        )
    }
}

// Marks a package code as scanned and looks it up when it belongs to the shipment,
// otherwise reports it as not part of the shipment.
internal fun acceptCode(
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
    // Codes are trimmed and upper-cased with the invariant locale, so " ab12 " becomes "AB12" and
    // can match the expected codes, which are upper-cased with Locale.ROOT.
    val code = raw.trim().uppercase()
    // A code outside the shipment is not added; instead error gets the formatted message with the
    // code and the shipment number.
    when {
        code in expected -> {
            // A new set is assigned instead of mutating the old one, so the state sees the change;
            // scanning the same code twice leaves the set as it was.
            scanned.value = scanned.value + code
            // The lookup runs in the background after the code is already counted. Only a
            // successful lookup replaces lastLookup; a failed one leaves the previous lookup and
            // sets no error.
            scope.launch {
                repository.scan(code).value?.let { lastLookup.value = it }
            }
        }

        else -> error.value = formatDeliveryString(codeNotInShipmentTemplate, code, shipment.shipmentNo)
    }
}

/**
 * Emits the workspace items in a fixed order: title, status card, optional error, progress bar
 * while busy, unload verification, storage placement, a spacer, one row per package, the last
 * scanned package photo and the pickup card. Every holder comes from DeliveryDetailScreen, so
 * these items only read and write state that outlives them.
 */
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
        // The subtitle joins the container symbol and code with the receiver name, separated by a
        // middle dot.
        PageTitle(shipment.shipmentNo, "${shipment.containerSymbol} ${shipment.containerCode} · ${shipment.receiverName}", 0.dp) {
            // Bumping the counter restarts DeliveryDetailScreen's load effect with forceRefresh,
            // since the counter is now above zero.
            IconButton(onClick = { refresh.intValue += 1 }) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
    item {
        Card(Modifier.fillMaxWidth()) {
            DeliveryStatusCard(shipment, d, canViewFinance)
        }
    }
    // The error item exists only while a message is set; its retry bumps the same counter.
    error.value?.let { message ->
        deliveryErrorItem(message, refresh)
    }
    when {
        // The unload completion and the storage action set this same busy holder, so the bar shows
        // while either write is running.
        busy.value -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    }
    // Package verification is offered once the shipment or its container has arrived and it is not yet unloaded.
    when {
        // && binds tighter than ||, so this reads as arrived OR (container arrived AND not
        // unloaded). Operational in_transit with the container arrived shows the card; operational
        // unloaded with the container arrived hides it.
        canVerifyPackages && (shipment.operationalStatus == "arrived" || shipment.containerStatus == "arrived" && shipment.operationalStatus != "unloaded") ->
            deliveryVerificationItem(expected, scope, repository, codeNotInShipmentTemplate, shipment, session, id, scanned, scanner, busy,
                deliveryDetailAcceptCodeCallback(expected, scope, codeNotInShipmentTemplate, shipment, scanned, repository, lastLookup, error)) {
                unloadScannedItems(repository, id, scanned, busy, refresh, error)
            }
    }
    when {
        // Storage placement needs an unloaded or ready_for_pickup status together with
        // storage.manage.
        shipment.operationalStatus in listOf("unloaded", "ready_for_pickup") && session.can("storage.manage") -> item {
            storageCard(d, chooseStorageText, scope, repository, locations, selectedLocation, error, busy, refresh)
        }
    }
    item { Spacer(modifier = Modifier.height(4.dp)) }
    // Each package row is keyed by its item id through shipmentItemKey.
    items(d.items, key = ::shipmentItemKey) { item ->
        ItemRow(item, session)
    }
    // The photo card shows only when the last lookup was an item with at least one photo, which
    // also keeps first() in DeliveryPhotoSection from failing.
    lastLookup.value
        ?.takeIf { it.type == "item" && it.photos.isNotEmpty() }
        ?.let { lookup ->
            item { scanCard(context, lookup, session) }
        }
    // The pickup card is always the last item, whatever the status.
    item { DeliveryDetailItem(d, session, showPayment, showDelivery) }
}

/**
 * Card body with the status chips, receiver line, balance and package count; all finance parts are
 * hidden without canViewFinance.
 */
@Composable
private fun ColumnScope.DeliveryStatusCard(
    shipment: Shipment,
    d: ShipmentDetail,
    canViewFinance: Boolean
) {
    Column(
        Modifier.padding(15.dp),
        Arrangement.spacedBy(7.dp),
        Alignment.Start
    ) {
        // Shipment status chips
        Row(
            Modifier.fillMaxWidth(),
            if (canViewFinance) Arrangement.SpaceBetween else Arrangement.Start,
            Alignment.Top
        ) {
            StatusChip(shipment.operationalStatus)
            // With the finance chip present, the row spreads the two chips to opposite ends;
            // without it, the single chip stays at the start.
            if (canViewFinance) StatusChip(shipment.financialStatus)
        }

        // Receiver info
        Text(
            stringResource(R.string.receiver_line, shipment.receiverName, shipment.receiverPhone),
            fontWeight = FontWeight.Bold
        )

        // Balance
        if (canViewFinance) {
            // "%.2f" formats with the default locale: a balance of 12.5 shows as 12.50, or as
            // 12,50 where the comma is the decimal separator.
            val balanceText = stringResource(
                R.string.balance_line,
                d.financials.currency,
                "%.2f".format(d.financials.balance)
            )
            // Anything above 0.009 counts as owed: 0.01 shows in the error color, while 0.005
            // shows in the secondary color like a settled balance.
            val balanceColor = if (d.financials.balance > 0.009)
                MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary
            Text(balanceText, color = balanceColor, fontWeight = FontWeight.Bold)
        }

        // Expected packages
        Text(
            "${d.items.size} " + stringResource(R.string.expected_packages),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Wraps the error block in its own list item; the caller adds it only while error is set, so it
 * disappears once the message is cleared.
 */
private fun LazyListScope.deliveryErrorItem(
    error: String,
    refresh: MutableIntState
) {
    item {
        // Retrying bumps the refresh counter so the detail is loaded again
        val onRetry = remember<() -> Unit> { { refresh.intValue++ } }
        ErrorBlock(error, action = onRetry)
    }
}

/**
 * Unload verification item: opening the scanner flips scannerState so DeliveryDetailScreen shows
 * its scanner dialog. Scanned and typed codes go to onCode, and the complete button sets busy
 * before launching completeUnload.
 */
private fun LazyListScope.deliveryVerificationItem(
    expected: Set<String>,
    scope: CoroutineScope,
    repository: AmbCargoRepository,
    codeNotInShipmentTemplate: String,
    shipment: Shipment,
    session: SessionStore,
    id: Int,
    scannedState: MutableState<Set<String>>,
    scannerState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    // Handles a scanned or typed code
    onCode: (String) -> Unit,
    // Completes the unload; started after busy is set
    completeUnload: suspend () -> Unit
) {
    item {
        val onOpenScanner = remember<() -> Unit> { { scannerState.value = true } }
        // The remembered callback is the onCode from the composition where one of these keys last
        // changed; a new onCode alone does not replace it.
        val onScannedCode = remember(expected, scope, repository, codeNotInShipmentTemplate, shipment) {
            onCode
        }
        // Completion needs every expected code scanned plus storage.manage or items.edit: expected
        // {A, B} with scanned {A} stays disabled. An empty expected set counts as fully scanned.
        val canComplete = scannedState.value.containsAll(expected) &&
            (session.can("storage.manage") || session.can("items.edit"))
        // busy is set synchronously before the launch, so the progress bar shows at once; this
        // lambda never clears it.
        val onComplete = remember<() -> Unit>(scope, repository, id) {
            {
                busyState.value = true
                scope.launch { completeUnload() }
            }
        }
        VerificationCard(
            stringResource(R.string.unload_shipment),
            stringResource(R.string.unload_hint),
            expected,
            scannedState.value,
            stringResource(R.string.complete_unload),
            canComplete,
            onComplete,
            onOpenScanner,
            onScannedCode,
        )
    }
}

/**
 * Storage placement: pick a location, then store every package that is neither in storage nor
 * delivered, one call per package, and reload the detail on success.
 */
@Composable
private fun LazyItemScope.storageCard(
    detail: com.ixvolix.cargo.core.ShipmentDetail,
    chooseStorageText: String,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: AmbCargoRepository,
    locations: MutableState<List<StorageLocation>>,
    selectedLocation: MutableState<StorageLocation?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(stringResource(R.string.storage_placement), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.normal_pickup_req), style = MaterialTheme.typography.bodySmall)
            // The picker reads the current holders on each composition. The selection callback is
            // remembered once, which works because the selectedLocation holder stays the same
            // object while DeliveryDetailScreen is composed.
            LocationPicker(
                locationsValue(locations),
                selectedLocationValue(selectedLocation),
                remember { { setSelectedLocation(selectedLocation, it) } },
            )
            // Packages that are neither in storage nor delivered yet
            val unstored = detail.items.filter { it.status != "in_storage" && it.status != "delivered" }
            // Enabled only with a location chosen, at least one package to store and no write
            // running. The click handler is rebuilt when the unstored list changes, so a click
            // stores the current list.
            Button(
                onClick = remember(chooseStorageText, scope, unstored, repository) {
                    onClick@{
                        // Without a location, the click only sets the choose-storage message and
                        // returns before busy is touched.
                        val location = selectedLocationValue(selectedLocation) ?: return@onClick setError(
                            error,
                            chooseStorageText,
                        )
                        // Packages are stored one after another with the chosen location id. If a
                        // call throws, the loop stops there, earlier packages stay stored, the
                        // message goes to error and no reload is triggered.
                        setBusy(busy, true)
                        scope.launch {
                            runCatching {
                                unstored.forEach {
                                    repository.storePackage(it.id, location.id, null, "arrived")
                                }
                            }.onSuccess {
                                // A successful run clears the error and bumps the counter, so the
                                // detail reloads and the stored packages drop out of unstored.
                                setError(error, null)
                                refresh.intValue++
                            }.onFailure { setError(error, it.message) }
                            // busy is cleared on both paths, after the success or failure handler
                            // has run.
                            setBusy(busy, false)
                        }
                    }
                },
                enabled = selectedLocationValue(selectedLocation) != null && unstored.isNotEmpty() && !isBusy(busy),
            ) {
                Icon(Icons.Default.Inventory2, contentDescription = null)
                Spacer(Modifier.width(5.dp))
                Text(stringResource(R.string.store_n_packages, unstored.size))
            }
            // When nothing is left to store, the button is disabled and this line says so.
            if (unstored.isEmpty()) {
                Text(
                    stringResource(R.string.all_packages_stored),
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Lazy list key for a package: its id.
 */
private val com.ixvolix.cargo.core.ShipmentItem.key: Any get() = id

/**
 * Card wrapper so the scanned photo section sits in the list like the other cards.
 */
@Composable
private fun LazyItemScope.scanCard(context: Context, lookup: com.ixvolix.cargo.core.ScanLookup, session: SessionStore) {
    Card(Modifier.fillMaxWidth()) {
        DeliveryPhotoSection(context, lookup, session)
    }
}

/**
 * Shows the first photo of a scanned item, loaded through coil with the request built for this
 * session. lookup.photos must not be empty, since first() throws otherwise.
 */
@Composable
fun DeliveryPhotoSection(context: Context, lookup: ScanLookup, session: SessionStore) {
    Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start) {
        Text(
            stringResource(R.string.scanned_package_photo),
            fontWeight = FontWeight.Bold
        )

        // ContentScale.Crop fills the full width and the 220 dp height, cutting off whatever does
        // not fit the frame's ratio.
        Image(
            rememberAsyncImagePainter(ambImageRequest(context, lookup.photos.first(), session)),
            contentDescription = stringResource(R.string.expected_package),
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(15.dp)),
            contentScale = ContentScale.Crop
        )

        Text(
            stringResource(R.string.confirm_photo_match),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Pickup card: exactly one message and action, chosen by the when below.
 */
@Composable
fun DeliveryDetailItem(
    shipment: ShipmentDetail,
    session: SessionStore,
    showPayment: MutableState<Boolean>,
    showDelivery: MutableState<Boolean>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                stringResource(R.string.pickup_delivery),
                fontWeight = FontWeight.Bold
            )

            // Order matters: an open balance is checked first, then readiness, then the manager
            // exception, else not-ready. A shipment that is ready but still owes 20.00 shows the
            // locked message, not the pickup button.
            when {
                // An outstanding balance (beyond rounding) blocks delivery
                shipment.financials.balance > 0.009 -> {
                    Text(
                        stringResource(R.string.delivery_locked_money),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                    )

                    // The payment button needs payments.manage and at least one invoice, since
                    // CashPaymentDialog picks one of the invoices to pay.
                    if (session.can("payments.manage") && shipment.invoices.isNotEmpty()) {
                        Button({ openPaymentDialog(showPayment) }) {
                            Text(stringResource(R.string.confirm_cash_payment))
                        }
                    }
                }

                // Reached only with no open balance; the pickup button also needs delivery.manage.
                shipment.deliveryState.ready -> {
                    Text(
                        stringResource(R.string.checks_passed),
                        color = MaterialTheme.colorScheme.secondary,
                        fontWeight = FontWeight.Bold
                    )

                    if (session.can("delivery.manage")) {
                        Button({ openDeliveryDialog(showDelivery) }) {
                            Text(stringResource(R.string.mark_picked_up))
                        }
                    }
                }

                // Without the direct_handover permission, a storage_required shipment falls
                // through to the not-ready message.
                shipment.deliveryState.reason == "storage_required" &&
                        session.can("delivery.direct_handover") -> {
                    Text(stringResource(R.string.manager_exception))
                    Button({ openDeliveryDialogForHandover(showDelivery) }) {
                        Text(stringResource(R.string.mark_handed_over))
                    }
                }

                else -> {
                    // The reason goes through localizedStatusText before it is put into the
                    // not-ready string.
                    Text(
                        stringResource(
                            R.string.not_ready,
                            localizedStatusText(shipment.deliveryState.reason)
                        ),
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }
        }
    }
}

/**
 * Opening is a single state write; DeliveryDetailScreen shows CashPaymentDialog while it is true.
 */
fun openPaymentDialog(showPayment: MutableState<Boolean>) {
                                setPaymentVisible(showPayment, true)
                            }

fun openDeliveryDialog(showDelivery: MutableState<Boolean>) {
                                setDeliveryVisible(showDelivery, true)
                            }

/**
 * Opens the same delivery dialog as a normal pickup. Inside it, the direct handover checkbox
 * appears on its own from the permission and the storage_required reason.
 */
fun openDeliveryDialogForHandover(showDelivery: MutableState<Boolean>) {
                                setDeliveryVisible(showDelivery, true)
                            }

/**
 * Hides the scanner dialog without touching the scanned codes.
 */
fun closeScanner(scanner: MutableState<Boolean>) {
                    setScannerVisible(scanner, false)
                }

// Hides the scanner and checks the scanned code against the shipment.
fun acceptScannedCode(
    scanner: MutableState<Boolean>,
    expected: Set<String>,
    scope: CoroutineScope,
    codeNotInShipmentTemplate: String,
    shipment: Shipment,
    scanned: MutableState<Set<String>>,
    repository: AmbCargoRepository,
    lastLookup: MutableState<ScanLookup?>,
    error: MutableState<String?>,
    code: String
) {
                    // The scanner closes before the code is checked, so one scanner session
                    // delivers one code.
                    setScannerVisible(scanner, false)
                    acceptCode(
                        expected,
                        scope,
                        codeNotInShipmentTemplate,
                        shipment,
                        scanned,
                        repository,
                        lastLookup,
                        error,
                        code
                    )
                }

fun closePayment(showPayment: MutableState<Boolean>) {
                    setPaymentVisible(showPayment, false)
                }

/**
 * Closes the dialog, then bumps the counter; since it is now above zero, the detail reloads with
 * forceRefresh and shows the new balance.
 */
fun onPaymentFinished(showPayment: MutableState<Boolean>, refresh: MutableIntState) {
                        setPaymentVisible(showPayment, false)
                        setRefreshCount(refresh, refreshCount(refresh) + 1)
                    }

/**
 * Payment failures land in the workspace's error state, shown near the top of its list.
 */
fun showPaymentError(error: MutableState<String?>, message: String) {
                        setErrorMessage(error, message)
                    }

fun closeDelivery(showDelivery: MutableState<Boolean>) {
                    setDeliveryVisible(showDelivery, false)
                }

/**
 * After a delivery the dialog closes and the workspace is popped, going back to the screen below
 * it.
 */
fun closeDeliveryAndPop(nav: NavController, showDelivery: MutableState<Boolean>) {
                        setDeliveryVisible(showDelivery, false)
                        nav.popBackStack()
                    }

fun showDeliveryError(error: MutableState<String?>, message: String) {
                            setErrorMessage(error, message)
                        }

/**
 * Verification card listing each expected code as verified or pending, with a camera button, a
 * manual code field and the action button. The caller decides what a typed code does and when the
 * action is enabled.
 */
@Composable private fun CodeListVerificationCard(
    title: String,
    subtitle: String,
    expected: Set<String>,
    scanned: Set<String>,
    onScan: () -> Unit,
    onType: (String) -> Unit,
    actionLabel: String,
    actionEnabled: Boolean,
    onAction: () -> Unit
) {
    // The typed text lives only in this card and is not cleared after onType runs.
    val typed = remember { mutableStateOf("") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = AmbYellowSoft),
        border = BorderStroke(1.dp, AmbYellow),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Navy, fontWeight = FontWeight.Black)
            Text(subtitle, color = AmbNavy700, style = MaterialTheme.typography.bodySmall)
            // Rows follow the iteration order of expected; a code counts as done once it is in
            // scanned.
            expected.forEach { code ->
                val done = scanned.contains(code)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (done) Icons.Outlined.Verified else Icons.Outlined.Inventory2,
                        contentDescription = null,
                        tint = if (done) Color(0xFF12734B) else AmbNavy,
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(code, color = Navy, fontWeight = FontWeight.Black)
                        Text(if (done) "Verificado" else "Pendiente", color = AmbNavy700, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            OutlinedButton(onClick = onScan, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Escanear con cámara")
            }
            // onType is called on every edit with the whole field text, so typing AB1 calls it
            // with A, AB and AB1 in turn.
            OutlinedTextField(
                value = typedText(typed),
                onValueChange = {
                    setTypedText(typed, it)
                    onType(it)
                },
                label = { Text("Código manual") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            )
            // The action button follows actionEnabled alone; the card itself checks nothing.
            Button(
                onClick = onAction,
                enabled = actionEnabled,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Navy),
            ) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(actionLabel)
            }
        }
    }
}

/**
 * Plain read of the typed holder, shared with setTypedText by both code input fields.
 */
private fun typedText(typed: MutableState<String>): String {
    return typed.value
}

private fun setTypedText(typed: MutableState<String>, s: String) {
    typed.value = s
}

/**
 * Delivery dialog that keeps the proof photos as Uris: codes from the scanner or the manual field
 * fill scannedCodes, and two photos are taken through the camera with a permission step. Deliver
 * sends everything to completeDelivery once the receiver, signature acceptance, signature and
 * either a full scan or an override with a reason are present.
 */
@Composable
private fun CompleteDeliveryDialogWithUriPhotos(
    session: SessionStore,
    repository: AmbCargoRepository,
    detail: ShipmentDetail,
    onDismiss: () -> Unit,
    onDelivered: () -> Unit,
    onError: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val codeNotInShipmentTemplate = stringResource(R.string.code_not_in_shipment)
    val shipment = detail.shipment
    // Expected codes are upper-cased with Locale.ROOT; as a set, duplicate item codes count once.
    val expectedCodes = detail.items.map { item: ShipmentItem -> item.itemCode.uppercase(Locale.ROOT) }.toSet()
    val scannedCodes = remember { androidx.compose.runtime.mutableStateOf(setOf<String>()) }
    val scanning = remember { androidx.compose.runtime.mutableStateOf(false) }
    val manualCode = remember { androidx.compose.runtime.mutableStateOf("") }
    // The receiver name starts as the shipment's receiver and can be edited.
    val receiverName = remember { androidx.compose.runtime.mutableStateOf(shipment.receiverName) }
    val receiverIdType = remember { androidx.compose.runtime.mutableStateOf("") }
    val receiverIdNumber = remember { androidx.compose.runtime.mutableStateOf("") }
    val deliveryNote = remember { androidx.compose.runtime.mutableStateOf("") }
    val idPhotoUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    val handPhotoUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    // These three hold the capture in flight: its slot ("id" or "hand"), the file and the Uri
    // handed to the camera. All three are reset once the camera or the permission request answers.
    val cameraCaptureType = remember { androidx.compose.runtime.mutableStateOf("") }
    val cameraCaptureFile = remember { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    val cameraCaptureUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    val digitalSignatureAccepted = remember { androidx.compose.runtime.mutableStateOf(false) }
    val allowMissingOverride = remember { androidx.compose.runtime.mutableStateOf(false) }
    val overrideReason = remember { androidx.compose.runtime.mutableStateOf("") }
    val submitting = remember { androidx.compose.runtime.mutableStateOf(false) }
    val signatureState = com.ixvolix.cargo.ui.components.rememberSignatureState()
    val deliveryRequiredFields = stringResource(R.string.delivery_required_fields)
    val scanOrOverride = stringResource(R.string.scan_or_override)
    val overrideReasonPrompt = stringResource(R.string.override_reason_prompt)
    val deliveryFailed = stringResource(R.string.delivery_failed)
    // On success with a capture pending, "id" fills the ID slot and any other type fills the
    // handover slot, using the pending Uri; a cancelled capture leaves both slots as they were.
    val cameraLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.TakePicture(),
        ) { success ->
            if (success && cameraCaptureType.value.isNotBlank() && cameraCaptureFile.value != null) {
                if (cameraCaptureType.value == "id") {
                    idPhotoUri.value = cameraCaptureUri.value
                } else {
                    handPhotoUri.value = cameraCaptureUri.value
                }
            }
            cameraCaptureType.value = ""
            cameraCaptureFile.value = null
            cameraCaptureUri.value = null
        }
    // When the permission is granted, the pending capture goes ahead; a denial drops it so a later
    // tap starts clean.
    val cameraPermissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted && cameraCaptureType.value.isNotBlank() && cameraCaptureFile.value != null && cameraCaptureUri.value != null) {
                cameraLauncher.launch(cameraCaptureUri.value!!)
            } else {
                cameraCaptureType.value = ""
                cameraCaptureFile.value = null
                cameraCaptureUri.value = null
            }
        }

    // Pending values are stored before launching because the result callbacks see only the
    // holders, not this call's arguments.
    fun launchCameraCapture(photoType: String) {
        val (file, uri) = createCameraFile(context, "delivery_$photoType")
        cameraCaptureType.value = photoType
        cameraCaptureFile.value = file
        cameraCaptureUri.value = uri
        if (hasCameraPermission(context)) {
            cameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = !submitting.value && receiverName.value.isNotBlank()
                    && digitalSignatureAccepted.value && !signatureState.isEmpty()
                    && (scannedCodes.value == expectedCodes || (allowMissingOverride.value && overrideReason.value.isNotBlank())),
                onClick = {
                    onError(null)
                    if (receiverName.value.isBlank() || !digitalSignatureAccepted.value || signatureState.isEmpty()) {
                        // The click repeats the enabling checks in order and stops at the first
                        // one that fails, showing its message.
                        onError(deliveryRequiredFields)
                        return@Button
                    }
                    val missingCodes = expectedCodes - scannedCodes.value
                    if (missingCodes.isNotEmpty() && !allowMissingOverride.value) {
                        // Missing codes are the expected set minus the scanned set: expected {A,
                        // B, C} with scanned {A} leaves {B, C}, which needs the override.
                        onError(scanOrOverride)
                        return@Button
                    }
                    if (missingCodes.isNotEmpty() && overrideReason.value.isBlank()) {
                        // With the override checked, a blank reason still blocks the submit.
                        onError(overrideReasonPrompt)
                        return@Button
                    }
                    scope.launch {
                        // submitting is set inside the coroutine, so the button disables once the
                        // launched block starts running.
                        submitting.value = true
                        onError(null)
                        runCatching {
                            // Both photos are copied from their Uris into cache files for the
                            // call, and approveMissing is true only with the override checked and
                            // a reason given. check turns an unsuccessful result into an exception
                            // carrying the repository's error or the generic text, which onFailure
                            // shows.
                            repository.completeDelivery(
                                shipmentId = shipment.id,
                                receiverName = receiverName.value,
                                receiverIdType = receiverIdType.value,
                                receiverIdNumber = receiverIdNumber.value,
                                codes = scannedCodes.value.toList(),
                                approveMissing = allowMissingOverride.value && overrideReason.value.isNotBlank(),
                                missingReason = overrideReason.value,
                                idPhoto = copyUriToCache(context, idPhotoUri.value!!, "delivery_id"),
                                handoverPhoto = copyUriToCache(context, handPhotoUri.value!!, "delivery_hand"),
                                signatureData = signatureState.toDataUrl(),
                                notes = deliveryNote.value,
                            ).let { r -> check(r.isSuccess) { r.error ?: deliveryFailed } }
                        }.onSuccess {
                            // submitting is cleared on both outcomes; success then calls
                            // onDelivered.
                            submitting.value = false
                            onDelivered()
                        }.onFailure {
                            submitting.value = false
                            onError(it.localizedMessage ?: deliveryFailed)
                        }
                    }
                },
            ) {
                Text(stringResource(R.string.deliver))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.deliver_shipment)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.scan_every_item))
                // Progress counts scanned codes against expected codes.
                ScannedProgressCard(expectedCount = expectedCodes.size, scannedCount = scannedCodes.value.size)
                // Check sends the manual code to markCodeScanned and then empties the field,
                // whether or not the code was accepted.
                ManualCodeRow(
                    value = manualCode.value,
                    onValueChanged = { manualCode.value = it },
                    onScan = {
                        com.ixvolix.cargo.scanner.markCodeScanned(
                            scannedCodes = scannedCodes,
                            code = manualCode.value,
                            allowedCodes = expectedCodes,
                            notAllowedError = codeNotInShipmentTemplate,
                            onError = onError,
                        )
                        manualCode.value = ""
                    },
                    onCameraScan = { scanning.value = true },
                )
                ResponsibilityNotice()
                // A blank name marks the field as in error and shows the required text under it.
                OutlinedTextField(
                    value = receiverName.value,
                    onValueChange = { receiverName.value = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.receiver_name)) },
                    isError = receiverName.value.isBlank(),
                    supportingText = {
                        if (receiverName.value.isBlank()) {
                            Text(stringResource(R.string.receiver_name_required))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Each photo card starts its own capture type; a check mark appears once its Uri
                // is set.
                PhotoCaptureCard(
                    title = stringResource(R.string.id_photo),
                    description = stringResource(R.string.id_photo_prompt),
                    selectedUri = idPhotoUri.value,
                    onCaptureClick = { launchCameraCapture("id") },
                )
                PhotoCaptureCard(
                    title = stringResource(R.string.hand_photo),
                    description = stringResource(R.string.hand_photo_prompt),
                    selectedUri = handPhotoUri.value,
                    onCaptureClick = { launchCameraCapture("hand") },
                )
                StaffIdentityFields(
                    idType = receiverIdType.value,
                    onIdTypeChanged = { receiverIdType.value = it },
                    idNumber = receiverIdNumber.value,
                    onIdNumberChanged = { receiverIdNumber.value = it },
                )
                OutlinedTextField(
                    value = deliveryNote.value,
                    onValueChange = { deliveryNote.value = it },
                    minLines = 2,
                    label = { Text(stringResource(R.string.delivery_note)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Accepting the digital signature is a separate checkbox, and Deliver stays
                // disabled without it.
                CheckboxLabel(
                    checked = digitalSignatureAccepted.value,
                    onCheckedChanged = { digitalSignatureAccepted.value = it },
                    label = stringResource(R.string.digital_signature_accepted),
                )
                SignatureArea(
                    label = stringResource(R.string.receiver_signature),
                    signatureState = signatureState,
                )
                Text(
                    stringResource(R.string.signature_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Clearing the pad makes the signature empty again, which disables Deliver.
                TextButton(onClick = { signatureState.clear() }) {
                    Text(stringResource(R.string.clear_signature))
                }
                // The override shows only while the scanned set differs from the expected set; the
                // reason field appears once the override is checked.
                if (scannedCodes.value != expectedCodes) {
                    CheckboxLabel(
                        checked = allowMissingOverride.value,
                        onCheckedChanged = { allowMissingOverride.value = it },
                        label = stringResource(R.string.allow_missing_with_reason),
                    )
                    if (allowMissingOverride.value) {
                        OutlinedTextField(
                            value = overrideReason.value,
                            onValueChange = { overrideReason.value = it },
                            minLines = 2,
                            label = { Text("Missing item reason") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        },
    )

    // markCodeScanned runs on the scanned code and then the dialog closes, so each scanner session
    // adds at most one code.
    if (scanning.value) {
        BarcodeScannerDialog(
            onDismiss = { scanning.value = false },
            onCodeScanned = { code ->
                com.ixvolix.cargo.scanner.markCodeScanned(
                    scannedCodes = scannedCodes,
                    code = code,
                    allowedCodes = expectedCodes,
                    notAllowedError = codeNotInShipmentTemplate,
                    onError = onError,
                )
                scanning.value = false
            },
        )
    }
}

// Moves a successfully captured photo into its slot, then clears the pending capture.
private fun onPhotoResult(
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  ok: Boolean,
) {
  // Only a successful capture fills a slot, and the slot gets the File, not the Uri; a type other
  // than id or hand fills neither slot.
  if (ok) {
    if (pendingType.value == "id") idPhoto.value = pendingFile.value
    if (pendingType.value == "hand") handPhoto.value = pendingFile.value
  }
  // The pending capture is cleared on every outcome, so an old file cannot land in a slot on a
  // later result.
  pendingFile.value = null
  pendingUri.value = null
  pendingType.value = ""
}

// Starts the pending capture once the camera permission is granted; otherwise drops it.
private fun onCameraPermission(
  pendingUri: MutableState<Uri?>,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  pendingFile: MutableState<File?>,
  pendingType: MutableState<String>,
  granted: Boolean,
) {
  if (granted) {
    // A granted permission starts the camera only if a Uri is still pending; the pending values
    // stay for onPhotoResult.
    pendingUri.value?.let { camera.launch(it) }
  } else {
    pendingFile.value = null
    pendingUri.value = null
    pendingType.value = ""
  }
}

/**
 * Creates the target file and Uri, records them with the slot as the pending capture, then opens
 * the camera at once if permission is held, or asks for permission first. Both launchers'
 * callbacks read the pending holders.
 */
private fun launchProofCamera(
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  type: String,
  prefix: String,
) {
  val (file, uri) = createCameraFile(context, prefix)
  pendingType.value = type
  pendingFile.value = file
  pendingUri.value = uri
  if (ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
  ) {
    camera.launch(uri)
  } else {
    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
  }
}

/**
 * Same trimming and invariant upper-casing as acceptCode, but a foreign code is reported through
 * onError and no lookup starts; a repeated code leaves the set unchanged.
 */
private fun acceptScannedCode(
  expected: Set<String>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  shipment: Shipment,
  scanned: MutableState<Set<String>>,
  codeRaw: String,
) {
  val code = codeRaw.trim().uppercase()
  if (code in expected) {
    scanned.value = scanned.value + code
  } else {
    onError(
      formatDeliveryString(
        codeNotInShipmentTemplate,
        code,
        shipment.shipmentNo,
      ),
    )
  }
}

/**
 * Dialog body as a LazyColumn capped at 610 dp so the long form scrolls inside the dialog; all of
 * its state belongs to CompleteDeliveryDialog.
 */
@Composable
private fun completeDeliveryDialogContent(
  session: SessionStore,
  shipment: Shipment,
  detail: ShipmentDetail,
  expected: Set<String>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  scanned: MutableState<Set<String>>,
  typed: MutableState<String>,
  scanner: MutableState<Boolean>,
  receiver: MutableState<String>,
  idType: MutableState<String>,
  idNumber: MutableState<String>,
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  signature: SignatureState,
  direct: MutableState<Boolean>,
  overrideMissing: MutableState<Boolean>,
  missingReason: MutableState<String>,
  notes: MutableState<String>,
) {
  LazyColumn(
    Modifier.heightIn(max = 610.dp),
    verticalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    addDeliveryItems(
      session,
      shipment,
      detail,
      expected,
      scanned,
      onError,
      codeNotInShipmentTemplate,
      typed,
      scanner,
      receiver,
      idType,
      idNumber,
      context,
      camera,
      cameraPermissionLauncher,
      pendingType,
      pendingFile,
      pendingUri,
      idPhoto,
      handPhoto,
      signature,
      direct,
      overrideMissing,
      missingReason,
      notes,
    )
  }
}

/**
 * Adds the form items in a fixed order: header, code input, receiver and ID, photo buttons,
 * signature, the permission-gated direct handover and override sections, then notes.
 */
private fun LazyListScope.addDeliveryItems(
  session: SessionStore,
  shipment: Shipment,
  detail: ShipmentDetail,
  expected: Set<String>,
  scanned: MutableState<Set<String>>,
  onError: (String) -> Unit,
  codeNotInShipmentTemplate: String,
  typed: MutableState<String>,
  scanner: MutableState<Boolean>,
  receiver: MutableState<String>,
  idType: MutableState<String>,
  idNumber: MutableState<String>,
  context: Context,
  camera: ManagedActivityResultLauncher<Uri, Boolean>,
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingType: MutableState<String>,
  pendingFile: MutableState<File?>,
  pendingUri: MutableState<Uri?>,
  idPhoto: MutableState<File?>,
  handPhoto: MutableState<File?>,
  signature: SignatureState,
  direct: MutableState<Boolean>,
  overrideMissing: MutableState<Boolean>,
  missingReason: MutableState<String>,
  notes: MutableState<String>,
) {
  item {
    headerSection(expected, scanned)
  }
  item {
    scanInputRow(expected, onError, codeNotInShipmentTemplate, shipment, typed, scanned, scanner)
  }
  item {
    receiverAndIdRow(receiver, idType, idNumber)
  }
  item {
    proofPhotoButtonsItem(
      context,
      camera,
      cameraPermissionLauncher,
      pendingType,
      pendingFile,
      pendingUri,
      idPhoto,
      handPhoto,
    )
  }
  item {
    receiverSignatureItem(signature)
  }
  // Direct handover is offered only with delivery.direct_handover and a delivery state held back
  // by storage_required.
  if (session.can("delivery.direct_handover") &&
    detail.deliveryState.reason == "storage_required"
  ) {
    item {
      directSection(direct)
    }
  }
  // The missing-code override needs delivery.override_missing; without it, every expected code
  // must be scanned before Deliver passes its checks.
  if (session.can("delivery.override_missing")) {
    item {
      overrideSection(overrideMissing, missingReason)
    }
  }
  item {
    notesSection(notes)
  }
}

@Composable
private fun LazyItemScope.headerSection(
  expected: Set<String>,
  scanned: MutableState<Set<String>>,
) {
  Text(stringResource(R.string.scan_handover), fontWeight = FontWeight.Bold)
  // Shows verified against expected, for example 2 of 5 after two distinct accepted codes.
  Text(
    stringResource(
      R.string.verified_count,
      scanned.value.size,
      expected.size,
    ),
    color = MaterialTheme.colorScheme.primary,
  )
}

// Item rows of the complete-delivery dialog: the scan input with its confirm and scanner buttons,
// and the receiver and ID fields.

// Typed code field; the confirm button accepts the typed code and clears the field,
// the filled button opens the scanner.
@Composable
private fun LazyItemScope.scanInputRow(expected: Set<String>, onError: (String) -> Unit, codeNotInShipmentTemplate: String, shipment: Shipment, typedState: MutableState<String>, scannedState: MutableState<Set<String>>, scannerState: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = typedText(typedState),
            onValueChange = { setTypedText(typedState, it) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Barcode") },
            singleLine = true,
        )
        // Check hands the typed text to the private acceptScannedCode and then empties the field,
        // accepted or not.
        IconButton(
            onClick = {
                acceptScannedCode(expected, onError, codeNotInShipmentTemplate, shipment, scannedState, typedText(typedState))
                setTypedText(typedState, "")
            },
        ) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
        // Opening the scanner only sets the holder; CompleteDeliveryDialog shows
        // BarcodeScannerDialog while it is true.
        FilledIconButton(
            onClick = { setScanner(scannerState, true) },
        ) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    }
}

/**
 * Receiver name on its own line, then ID type and number side by side, each bound to its own
 * holder.
 */
@Composable
private fun LazyItemScope.receiverAndIdRow(receiverState: MutableState<String>, idTypeState: MutableState<String>, idNumberState: MutableState<String>) {
    SmallField(
        value = receiver(receiverState),
        onValueChange = { setReceiver(receiverState, it) },
        label = stringResource(R.string.receiver_full_name),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SmallField(
            value = idType(idTypeState),
            onValueChange = { setIdType(idTypeState, it) },
            label = stringResource(R.string.id_type),
            modifier = Modifier.weight(1f),
        )
        SmallField(
            value = idNumber(idNumberState),
            onValueChange = { setIdNumber(idNumberState, it) },
            label = stringResource(R.string.id_number),
            modifier = Modifier.weight(1f),
        )
    }
}

// Row of the two proof photo buttons (receiver ID and handover) in the complete-delivery dialog.
@Composable
private fun LazyItemScope.proofPhotoButtonsItem(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>,
    idPhoto: MutableState<File?>,
    handPhoto: MutableState<File?>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The click lambdas are remembered on the context and the launchers; the pending holders
        // they capture stay the same objects for the dialog's lifetime.
        OutlinedButton(
            onClick = remember(context, camera, cameraPermissionLauncher) {
                {
                    launchIdProofCamera(
                        context,
                        camera,
                        cameraPermissionLauncher,
                        pendingType,
                        pendingFile,
                        pendingUri
                    )
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            // The label shows whether the ID photo file is set.
            idPhotoButtonContent(idPhoto)
        }
        OutlinedButton(
            onClick = remember(context, camera, cameraPermissionLauncher) {
                {
                    launchHandProofCamera(
                        context,
                        camera,
                        cameraPermissionLauncher,
                        pendingType,
                        pendingFile,
                        pendingUri
                    )
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            handPhotoButtonContent(handPhoto)
        }
    }
}

/**
 * ID capture: slot "id" with file prefix receiver_id.
 */
private fun launchIdProofCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>
) {
    launchProofCamera(
        context,
        camera,
        cameraPermissionLauncher,
        pendingType,
        pendingFile,
        pendingUri,
        "id",
        "receiver_id"
    )
}

/**
 * Prefixes the label with a check mark once the ID photo file is set.
 */
@Composable
private fun RowScope.idPhotoButtonContent(idPhoto: MutableState<File?>) {
    Icon(Icons.Default.Badge, contentDescription = null)
    Text(
        if (idPhotoValue(idPhoto) == null) {
            stringResource(R.string.id_photo_short)
        } else {
            "\u2713 ${stringResource(R.string.id_photo_short)}"
        }
    )
}

/**
 * Handover capture: slot "hand" with file prefix handover.
 */
private fun launchHandProofCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingType: MutableState<String>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>
) {
    launchProofCamera(
        context,
        camera,
        cameraPermissionLauncher,
        pendingType,
        pendingFile,
        pendingUri,
        "hand",
        "handover"
    )
}

/**
 * Same check-mark rule for the handover photo.
 */
@Composable
private fun RowScope.handPhotoButtonContent(handPhoto: MutableState<File?>) {
    Icon(Icons.Default.PhotoCamera, contentDescription = null)
    Text(
        if (handPhotoValue(handPhoto) == null) {
            stringResource(R.string.handover_short)
        } else {
            "\u2713 ${stringResource(R.string.handover_short)}"
        }
    )
}

/**
 * Bold label above the pad; the strokes are kept in the caller's SignatureState.
 */
@Composable
private fun LazyItemScope.receiverSignatureItem(signature: SignatureState) {
    Text(stringResource(R.string.receiver_signature), fontWeight = FontWeight.Bold)
    SignaturePad(signature)
}

// List content of the complete-delivery dialog: the direct handover checkbox, the
// override-missing checkbox with its reason field, and the delivery notes field.
// Each one is an item of the dialog's list.
// All values live in caller-owned MutableStates, so input is kept when a lazy item scrolls out
// and is disposed.
@Composable
private fun directSection(
    direct: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The checkbox writes straight into directState, which CompleteDeliveryDialog passes on
        // when it submits.
        Checkbox(
            checked = direct.value,
            onCheckedChange = { direct.value = it })
        Text(stringResource(R.string.manager_direct_handover_no_storage))
    }
}

// The reason field appears only while the override is checked.
@Composable
private fun overrideSection(
    overrideMissing: MutableState<Boolean>,
    missingReason: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = overrideMissing.value,
                onCheckedChange = { overrideMissing.value = it }
            )
            Text(stringResource(R.string.manager_override_missing))
        }
        // Unchecking only hides the field and does not clear missingReason, so
        // checking it again shows the earlier reason.
        if (overrideMissing.value) {
            SmallField(missingReason.value, { missingReason.value = it }, stringResource(R.string.required_override_reason), Modifier.fillMaxWidth(), false)
        }
    }
}

@Composable
private fun notesSection(
    notes: MutableState<String>
) {
    // Notes bound directly to the caller's holder.
    SmallField(notes.value, { notes.value = it }, stringResource(R.string.delivery_notes), Modifier.fillMaxWidth(), false)
}

/**
 * Main delivery dialog, used by DeliveryDetailScreen. It holds every form value, photo slot and
 * flag in remembered state and validates on Deliver. It then hands the holders to
 * completeDeliveryDialogCompletion in the dialog's coroutine scope, with busy blocking repeat
 * submits.
 */
@Composable
fun CompleteDeliveryDialog(
    session: SessionStore,
    repository: AmbCargoRepository,
    detail: ShipmentDetail,
    onDismiss: () -> Unit,
    onDelivered: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shipment = detail.shipment
    // Expected codes are rebuilt when a new detail arrives; scanned codes are not, so they carry
    // over a reload.
    val expected = remember(detail) { detail.codes.toSet() }

    // The receiver starts empty and must be filled before Deliver passes its checks.
    val receiverState = remember { mutableStateOf("") }
    var receiver by receiverState
    val notesState = remember { mutableStateOf("") }
    // Several codes: each valid code is added to the set.
    val scannedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var scanned by scannedState
    val scannerState = remember { mutableStateOf(false) }
    var scanner by scannerState
    // The ID type starts as national_id and can be edited.
    val idTypeState = remember { mutableStateOf("national_id") }
    val idNumberState = remember { mutableStateOf("") }
    val idPhotoState = remember { mutableStateOf<File?>(null) }
    val idPhoto by idPhotoState
    val handPhotoState = remember { mutableStateOf<File?>(null) }
    val handPhoto by handPhotoState
    // The pad's strokes survive recomposition because the SignatureState is remembered.
    val signature = remember { SignatureState() }
    // The code requirement can be overridden, but only with a required reason.
    val overrideMissingState = remember { mutableStateOf(false) }
    val overrideMissing by overrideMissingState
    val missingReasonState = remember { mutableStateOf("") }
    val missingReason by missingReasonState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val directState = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    // The photo being taken: its slot ("id" or "hand", "" for none), file and Uri.
    val pendingType = remember { mutableStateOf("") }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    // Both launchers route their answers to the shared pending holders, through onPhotoResult and
    // onCameraPermission.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        onPhotoResult(pendingType, pendingFile, idPhotoState, handPhotoState, pendingUri, it)
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onCameraPermission(pendingUri, camera, pendingFile, pendingType, it)
    }

    val scanOrOverride =
        stringResource(R.string.delivery_complete_scan_or_override)
    val overrideReasonPrompt =
        stringResource(R.string.delivery_complete_override_reason_required)
    val deliveryRequiredFields =
        stringResource(R.string.delivery_complete_required_fields)
    val deliveryFailed =
        stringResource(R.string.delivery_complete_failed)
    val codeNotInShipmentTemplate =
        stringResource(R.string.code_not_in_shipment)

    // Only surrounding whitespace is removed before the exact membership check against expected;
    // an accepted code is added to the set, and a repeated one leaves it unchanged.
    fun accept(codeRaw: String) {
        val code = codeRaw.trim()
        if (code !in expected) {
            // The template takes the code first and the shipment number second.
            onError(codeNotInShipmentTemplate.format(code, shipment.shipmentNo))
            return
        }
        scanned = scanned + code
    }

    // Tapping outside does nothing while a submission runs.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    // Are the required fields filled in?
                    if (receiver.isBlank() || idPhoto == null || handPhoto == null || signature.isEmpty()) {
                        // The receiver, both photo files and a non-empty signature are all
                        // required; any one missing stops the submit before the code checks.
                        onError(deliveryRequiredFields)
                        return@Button
                    }
                    // Missing codes are allowed only with the override, and then only with a reason.
                    if (!scanned.containsAll(expected) && !overrideMissing) {
                        // Example: expected {A, B} with scanned {A} and no override stops here.
                        onError(scanOrOverride)
                        return@Button
                    }
                    if (!scanned.containsAll(expected) && overrideMissing && missingReason.isBlank()) {
                        // With the override checked, a reason is still needed.
                        onError(overrideReasonPrompt)
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // Any exception from the completion call shows the generic failure text,
                        // and finally clears busy after success, failure or exception alike.
                        try {
                            completeDeliveryDialogCompletion(
                                repository, shipment, signature, onDelivered, onError, deliveryFailed,
                                receiverState, idTypeState, idNumberState, scannedState, idPhotoState, handPhotoState,
                                notesState, overrideMissingState, missingReasonState, directState, busyState,
                            )
                        } catch (e: Exception) {
                            onError(deliveryFailed)
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) {
                Text(stringResource(R.string.delivery_complete_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.deliver_shipment)) },
        text = {
            completeDeliveryDialogContent(
                session, shipment, detail, expected, onError, codeNotInShipmentTemplate, scannedState, typed, scannerState,
                receiverState, idTypeState, idNumberState, context, camera, cameraPermissionLauncher, pendingType, pendingFile,
                pendingUri, idPhotoState, handPhotoState, signature, directState, overrideMissingState, missingReasonState, notesState,
            )
        },
    )

    // The scanner closes before accept runs, so each scanner session adds at most one code.
    if (scanner) {
        BarcodeScannerDialog(
            onDismiss = { scanner = false },
            onCode = {
                scanner = false
                accept(it)
            }
        )
    }
}

/**
 * Delivery workspace of one shipment (route delivery/{id}): unload verification by scan, storage
 * placement, payment of the balance and the handover with proof of delivery.
 */
@Composable
fun DeliveryDetailScreen(session: SessionStore, repository: AmbCargoRepository, nav: NavController, id: Int, refreshKey: Long = 0L) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the repository's cache for this id and rebuilt when the id changes, so the
    // workspace can draw before the load finishes.
    var detail by remember(id) { mutableStateOf(repository.peekShipment(id)) }
    // Shared reload counter: the refresh icon, error retries, storage success and payment success
    // all bump it.
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Scanned codes are tied to the shipment id and reset for a new id; they are kept across
    // reloads of the same shipment.
    val scanned = remember(id) { mutableStateOf<Set<String>>(emptySet()) }
    val scanner = remember { mutableStateOf(false) }
    val lastLookup = remember { mutableStateOf<ScanLookup?>(null) }
    // Locations start from the cache and are replaced after each successful location load.
    val locations = remember { mutableStateOf(repository.peekStorageLocations().orEmpty()) }
    val selectedLocation = remember { mutableStateOf<StorageLocation?>(null) }
    val showPayment = remember { mutableStateOf(false) }
    val showDelivery = remember { mutableStateOf(false) }
    val codeNotInShipmentTemplate = stringResource(R.string.code_not_in_shipment)
    val chooseStorageText = stringResource(R.string.choose_storage)
    // Runs on first show and on each counter or refreshKey change. A failed shipment load keeps
    // the previous detail and sets error, and locations are fetched after it either way.
    LaunchedEffect(refresh.intValue, refreshKey) {
        val r = repository.shipment(id, forceRefresh = refresh.intValue > 0 || refreshKey > 0)
        if (r.isSuccess) { detail = r.value; error.value = null } else error.value = r.error
        repository.storageLocations().value?.let { locations.value = it }
    }
    // Copied to a local so the null check smart-casts for the rest of the function.
    val d = detail
    if (d == null) {
        // With no detail yet, an error shows with a retry, or a loading block shows while the
        // first load runs; nothing else composes until detail arrives.
        error.value?.let { ErrorBlock(it) { refresh.intValue++ } } ?: LoadingBlock()
        return
    }
    val shipment = d.shipment
    // Rebuilt when d changes, from upper-cased codes so they match normalized scans.
    val expected = remember(d) { d.codes.toSet() }
    // Viewing finance needs payments.view or invoices.view; verification needs any of the three
    // item or storage permissions.
    val canViewFinance = session.can("payments.view") || session.can("invoices.view")
    val canVerifyPackages = session.can("items.view") || session.can("items.edit") || session.can("storage.manage")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        deliveryBody(
            canVerifyPackages, shipment, session, d, refresh, canViewFinance, error, busy, expected, scope, repository,
            codeNotInShipmentTemplate, id, scanned, scanner, lastLookup, chooseStorageText, locations, selectedLocation, context,
            showPayment, showDelivery,
        )
    }
    // The scanner dialog sits outside the list; a code closes it and goes through acceptCode,
    // which also starts a lookup.
    if (scanner.value) {
        BarcodeScannerDialog(onDismiss = { closeScanner(scanner) }, onCode = {
            acceptScannedCode(scanner, expected, scope, codeNotInShipmentTemplate, shipment, scanned, repository, lastLookup, error, it)
        })
    }
    // A saved payment closes the dialog and reloads the detail; failures go to the workspace
    // error.
    if (showPayment.value) {
        CashPaymentDialog(repository, d, onDismiss = { closePayment(showPayment) }, onSaved = { onPaymentFinished(showPayment, refresh) }) {
            showPaymentError(error, it)
        }
    }
    // A completed delivery closes the dialog and pops this screen; failures go to the workspace
    // error.
    if (showDelivery.value) {
        CompleteDeliveryDialog(session, repository, d, onDismiss = { closeDelivery(showDelivery) }, onDelivered = { closeDeliveryAndPop(nav, showDelivery) }) {
            showDeliveryError(error, it)
        }
    }
}

/** Confirms a cash payment of the open balance on the invoice that carries it. */
@Composable
private fun CashPaymentDialog(repository: AmbCargoRepository, detail: ShipmentDetail, onDismiss: () -> Unit, onSaved: () -> Unit, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The method is fixed to cash; the method and notes holders go to receivePaymentAction as they
    // are.
    val method = remember { mutableStateOf("cash") }
    val notes = remember { mutableStateOf("") }
    // Pays the first invoice that still owes more than 0.009: balances [0, 25, 10] pick the second
    // invoice with an amount of 25. If no invoice owes that much, the last invoice is used with
    // the shipment's total balance, so the list must not be empty.
    val invoice = detail.invoices.firstOrNull { it.balance > 0.009 } ?: detail.invoices.last()
    val amount = invoice.balance.takeIf { it > 0.009 } ?: detail.financials.balance
    val failed = stringResource(R.string.request_failed)
    // Outside taps are ignored while the payment runs. The confirm button sets busy and launches
    // receivePaymentAction, passing it busy and the callbacks.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(stringResource(R.string.confirm_cash_payment)) },
        text = { Text(stringResource(R.string.balance_line, detail.financials.currency, "%.2f".format(amount))) },
        confirmButton = {
            Button(onClick = {
                busy.value = true
                scope.launch { receivePaymentAction(repository, invoice, amount, onSaved, onError, failed, method, notes, busy) }
            }, enabled = !busy.value) { Text(stringResource(R.string.confirm_cash_payment)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

// A package row of the delivery workspace: photo, code, description, storage place and status.
@Composable
private fun ItemRow(item: ShipmentItem, session: SessionStore) {
    // Row of photo thumbnail, text column and status chip; the text column takes the width left
    // between them.
    CompactCard {
        RecordPhotoLeading(item.photos.firstOrNull(), session)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.itemCode, fontWeight = FontWeight.Bold)
            Text(item.description, style = MaterialTheme.typography.bodySmall)
            // The storage place line is left out when the label is blank.
            if (item.storageLabel.isNotBlank()) Text(item.storageLabel, style = MaterialTheme.typography.bodySmall)
        }
        StatusChip(item.status)
    }
}

/**
 * Key function for the package rows: the item's id.
 */
private fun shipmentItemKey(item: ShipmentItem): Any = item.key

// The expected package codes, upper-cased like the scanned ones.
private val ShipmentDetail.codes: List<String> get() = items.map { it.itemCode.uppercase(Locale.ROOT) }

/**
 * Index-based row used by deliveryItems, with the same finance-based routing as
 * DeliveryListScreen.
 */
@Composable
private fun deliveryRowContent(rows: List<Shipment>, nav: NavController, notAssigned: String, canFinance: Boolean, i: Int) {
    val shipment = rows[i]
    CargoRowCard(shipment, notAssigned, detailLabel = stringResource(if (canFinance) R.string.finance else R.string.freight_label)) {
        nav.navigate(if (canFinance) "delivery/${shipment.id}" else "shipment/${shipment.id}")
    }
}

// State accessors of the detail screen and its dialogs.
private fun locationsValue(locations: MutableState<List<StorageLocation>>) = locations.value
private fun selectedLocationValue(selected: MutableState<StorageLocation?>) = selected.value
private fun setSelectedLocation(selected: MutableState<StorageLocation?>, location: StorageLocation) { selected.value = location }
@JvmName("setStorageError")
private fun setError(error: MutableState<String?>, message: String?) { error.value = message }
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun isBusy(busy: MutableState<Boolean>) = busy.value
private fun setPaymentVisible(showPayment: MutableState<Boolean>, visible: Boolean) { showPayment.value = visible }
private fun setDeliveryVisible(showDelivery: MutableState<Boolean>, visible: Boolean) { showDelivery.value = visible }
private fun setScannerVisible(scanner: MutableState<Boolean>, visible: Boolean) { scanner.value = visible }
private fun setErrorMessage(error: MutableState<String?>, message: String) { error.value = message }
/**
 * Together with refreshCount, this bumps the shared counter for onPaymentFinished.
 */
private fun setRefreshCount(refresh: MutableIntState, value: Int) { refresh.intValue = value }
private fun refreshCount(refresh: MutableIntState) = refresh.intValue
private fun setScanner(scanner: MutableState<Boolean>, visible: Boolean) { scanner.value = visible }
private fun receiver(receiver: MutableState<String>) = receiver.value
private fun setReceiver(receiver: MutableState<String>, value: String) { receiver.value = value }
private fun idType(idType: MutableState<String>) = idType.value
private fun setIdType(idType: MutableState<String>, value: String) { idType.value = value }
private fun idNumber(idNumber: MutableState<String>) = idNumber.value
private fun setIdNumber(idNumber: MutableState<String>, value: String) { idNumber.value = value }
private fun idPhotoValue(idPhoto: MutableState<File?>) = idPhoto.value
private fun handPhotoValue(handPhoto: MutableState<File?>) = handPhoto.value

// Parts of CompleteDeliveryDialogWithUriPhotos.
private fun hasCameraPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Progress is scanned over expected, with 0 expected shown as empty: 3 of 4 gives 0.75.
 */
@Composable
private fun ScannedProgressCard(expectedCount: Int, scannedCount: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(stringResource(R.string.verified_count, scannedCount, expectedCount), fontWeight = FontWeight.Bold)
        LinearProgressIndicator(progress = { if (expectedCount == 0) 0f else scannedCount.toFloat() / expectedCount }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Manual field with a check button that submits it and a filled button that opens the camera
 * scanner; the parent owns the text.
 */
@Composable
private fun ManualCodeRow(value: String, onValueChanged: (String) -> Unit, onScan: () -> Unit, onCameraScan: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onValueChanged, Modifier.weight(1f), singleLine = true, label = { Text(stringResource(R.string.manual_code)) })
        IconButton(onClick = onScan) { Icon(Icons.Default.Check, contentDescription = null) }
        FilledIconButton(onClick = onCameraScan) { Icon(Icons.Default.QrCodeScanner, contentDescription = null) }
    }
}

@Composable
private fun ResponsibilityNotice() {
    Text(stringResource(R.string.delivery_responsibility_notice), style = MaterialTheme.typography.bodySmall)
}

/**
 * Full-width button that starts a capture; its title gains a check mark once a Uri is set.
 */
@Composable
private fun PhotoCaptureCard(title: String, description: String, selectedUri: Uri?, onCaptureClick: () -> Unit) {
    OutlinedButton(onClick = onCaptureClick, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.PhotoCamera, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(if (selectedUri == null) title else "\u2713 $title", fontWeight = FontWeight.Bold)
            Text(description, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * ID type and number fields side by side, each taking half the width.
 */
@Composable
private fun StaffIdentityFields(idType: String, onIdTypeChanged: (String) -> Unit, idNumber: String, onIdNumberChanged: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        SmallField(idType, onIdTypeChanged, stringResource(R.string.id_type), Modifier.weight(1f))
        SmallField(idNumber, onIdNumberChanged, stringResource(R.string.id_number), Modifier.weight(1f))
    }
}

/**
 * Checkbox with a trailing label; only the box toggles, since the label text has no click handler.
 */
@Composable
private fun CheckboxLabel(checked: Boolean, onCheckedChanged: (Boolean) -> Unit, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChanged)
        Text(label)
    }
}

/**
 * Bold label above the pad, which draws into the given SignatureState.
 */
@Composable
private fun SignatureArea(label: String, signatureState: SignatureState) {
    Text(label, fontWeight = FontWeight.Bold)
    SignaturePad(signatureState)
}

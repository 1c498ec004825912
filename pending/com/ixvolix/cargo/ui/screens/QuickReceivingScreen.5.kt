package com.ixvolix.cargo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.FastReceivingOutbox
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.RecentReceivedPackage
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

@Composable
fun QuickReceivingScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    nav: NavController,
    refreshKey: Long = 0L
) {
    var receiving by remember { mutableStateOf(false) }
    var formGeneration by remember { mutableIntStateOf(0) }
    var receipt by remember { mutableStateOf<FastReceipt?>(null) }
    var selectedQueueId by remember { mutableStateOf<String?>(null) }
    var queuedBonRequested by remember { mutableStateOf(false) }
    var queuedLabelRequested by remember { mutableStateOf(false) }
    var queuedDetailError by remember { mutableStateOf<String?>(null) }
    var queuedDetailRetry by remember { mutableIntStateOf(0) }
    var showUploadQueue by remember { mutableStateOf(false) }
    var recentRefreshEpoch by remember { mutableIntStateOf(0) }
    var openingRecentId by remember { mutableIntStateOf(0) }
    var openRecentError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val queueEntries by FastReceivingOutbox.entries.collectAsState()
    // With no signed-in user the owner is 0, and the recover, prune and polling effects skip all
    // work.
    val ownerId = session.user?.id ?: 0
    // Outbox entries are shared across users, so each list keeps only this user's entries.
    val pendingEntries = queueEntries.filter { it.ownerId == ownerId && it.status != "completed" }
    val completedEntries = queueEntries.filter { it.ownerId == ownerId && it.status == "completed" }
    val queuedShipmentIds = queueEntries
        .filter { it.ownerId == ownerId && it.shipmentId > 0 }
        .map { it.shipmentId }
        .toSet()

    // The list is seeded from the cache so the panel has rows before the first poll, and it is
    // re-seeded when the signed-in user changes.
    var recentPackages by remember(ownerId) {
        mutableStateOf<List<RecentReceivedPackage>>(repository.peekRecentReceivedPackages() ?: emptyList())
    }

    // Restore this user's unfinished uploads, then drop stale outbox entries.
    LaunchedEffect(ownerId) {
        if (ownerId > 0) {
            FastReceivingOutbox.recover(context, ownerId)
            FastReceivingOutbox.prune(context)
        }
    }

    // Loading is shown only when the repository has no cached list yet. A cached list, even an
    // empty one, counts as loaded.
    var recentLoading by remember(ownerId) { mutableStateOf(repository.peekRecentReceivedPackages() == null) }
    var recentError by remember(ownerId) { mutableStateOf(false) }

    // Auto-refresh recent packages while the home panel is visible
    LaunchedEffect(ownerId, refreshKey, recentRefreshEpoch) {
        if (ownerId <= 0) return@LaunchedEffect
        while (true) {
            // Polling only runs while the home panel is showing. While a receipt, a queued entry,
            // the form or the upload queue is open, the loop keeps ticking every 15 s but makes no
            // request.
            if (receipt == null && selectedQueueId == null && !receiving && !showUploadQueue) {
                try {
                    val result = repository.recentReceivedPackages(true)
                    if (result.isSuccess) {
                        val freshRows = result.value ?: emptyList()
                        // Rows are replaced only when the fetched list differs from what is shown.
                        if (recentPackages != freshRows) {
                            recentPackages = freshRows
                        }
                        recentError = false
                    } else {
                        recentError = true
                    }
                } catch (e: Exception) {
                    // Cancellation must propagate, so that changing a key or leaving composition
                    // is not recorded as a failed load.
                    if (e is CancellationException) throw e
                    recentError = true
                } finally {
                    // Loading ends after the first attempt, success or failure, so the spinner
                    // gives way to the error or empty text.
                    recentLoading = false
                }
            }
            delay(15000L)
        }
    }

    var prefetchedCustomers by remember { mutableStateOf<List<Customer>>(emptyList()) }
    LaunchedEffect(refreshKey) {
        val result = repository.customers()
        if (result.isSuccess) {
            // On failure, the previously prefetched customers stay in use.
            prefetchedCustomers = result.value ?: emptyList()
        }
    }

    // Bumping recentRefreshEpoch restarts the polling effect, so the list reloads as soon as the
    // home panel returns instead of waiting up to 15 s. The print flags are cleared so the next
    // confirmation starts with nothing requested.
    fun leaveConfirmation() {
        receipt = null
        selectedQueueId = null
        queuedBonRequested = false
        queuedLabelRequested = false
        recentRefreshEpoch++
    }

    // Swallow back presses while a receipt is being confirmed.
    BackHandler(enabled = receipt != null || selectedQueueId != null) { }

    val activeReceipt = receipt
    if (activeReceipt != null) {
        FastReceivingConfirmation(
            session,
            repository,
            activeReceipt,
            queuedBonRequested,
            queuedLabelRequested,
            { leaveConfirmation() },
            {
                leaveConfirmation()
                // Starting another receipt bumps the generation, so the form below is rebuilt with
                // empty state.
                formGeneration++
                receiving = true
            }
        )
    } else if (showUploadQueue) {
        AllQueuedReceivingScreen(
            pendingEntries,
            context,
            { showUploadQueue = false },
            { entry: QueuedReceiving ->
                showUploadQueue = false
                // Flags and errors from a previously viewed entry are reset before another entry
                // is opened.
                queuedBonRequested = false
                queuedLabelRequested = false
                queuedDetailError = null
                selectedQueueId = entry.id
            },
            { entry: QueuedReceiving -> FastReceivingOutbox.retry(context, entry.id) }
        )
    } else if (selectedQueueId != null) {
        // The owner check keeps a selection from resolving to another user's entry after a user
        // switch.
        val queued = queueEntries.firstOrNull { it.id == selectedQueueId && it.ownerId == ownerId }
        if (queued == null) {
            // The queued entry is gone, so leave the confirmation view.
            LaunchedEffect(selectedQueueId) {
                leaveConfirmation()
            }
        } else {
            if (queued.status == "completed" && queued.shipmentId > 0) {
                // Once uploaded, load the saved shipment so it can be printed like a fresh receipt.
                LaunchedEffect(queued.id, queued.status, queuedDetailRetry) {
                    queuedDetailError = null
                    try {
                        val response = repository.shipment(queued.shipmentId, true)
                        val detail = response.value
                        val firstItem = detail?.items?.firstOrNull()
                        // A receipt needs an item id, so a shipment without items is reported as
                        // not yet printable.
                        if (response.isSuccess && detail != null && firstItem != null) {
                            receipt = FastReceipt(
                                queued.shipmentId,
                                queued.name,
                                queued.description,
                                queued.manualCbm,
                                emptyList(),
                                queued.categoryId,
                                queued.itemType,
                                detail,
                                firstItem.id
                            )
                            // The receipt branch takes precedence, and clearing the selection
                            // means closing the receipt returns to the home panel, not to this
                            // entry.
                            selectedQueueId = null
                        } else {
                            queuedDetailError = response.error ?: "Saved package is not available for printing yet."
                        }
                    } catch (e: Exception) {
                        queuedDetailError = e.message ?: "Could not load the saved shipment"
                    }
                }
            }
            FastReceivingPendingConfirmation(
                queued,
                queuedDetailError,
                queuedBonRequested,
                queuedLabelRequested,
                { queuedBonRequested = true },
                { queuedLabelRequested = true },
                {
                    // This re-sends the upload and re-runs the detail fetch in one step.
                    FastReceivingOutbox.retry(context, queued.id)
                    queuedDetailRetry++
                },
                { leaveConfirmation() },
                {
                    leaveConfirmation()
                    formGeneration++
                    receiving = true
                },
                session.can("labels.print")
            )
        }
    } else {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Home panel: entry point to a new receipt, upload queue and recently received packages.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                item {
                    Button(
                        onClick = { receiving = true },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                    ) {
                        Text("New receipt")
                    }
                }
                if (pendingEntries.isNotEmpty()) {
                    item {
                        TextButton(onClick = { showUploadQueue = true }) {
                            Text(
                                "UPLOAD QUEUE (${pendingEntries.size})",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Black,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
                openRecentError?.let { message ->
                    item {
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                }
                item {
                    Text(
                        "RECENTLY RECEIVED",
                        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                when {
                    // The loading and error texts appear only while there are no rows. Once rows
                    // exist, a failed poll leaves them on screen.
                    recentLoading && recentPackages.isEmpty() -> item {
                        CircularProgressIndicator(Modifier.padding(16.dp))
                    }
                    recentError && recentPackages.isEmpty() -> item {
                        Text("Could not load recent packages.", style = MaterialTheme.typography.bodySmall)
                    }
                    recentPackages.isEmpty() -> item {
                        Text("No packages received yet.", style = MaterialTheme.typography.bodySmall)
                    }
                    else -> items(recentPackages) { pkg ->
                        Text(
                            "#${pkg.id}",
                            modifier = Modifier.padding(vertical = 5.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        if (receiving) {
            // A new generation gives the form fresh state after each finished receipt.
            key(formGeneration) {
                FastReceivingForm(
                    repository,
                    session,
                    prefetchedCustomers,
                    { receiving = false },
                    { entry: QueuedReceiving ->
                        receiving = false
                        queuedBonRequested = false
                        queuedLabelRequested = false
                        queuedDetailError = null
                        selectedQueueId = entry.id
                    }
                )
            }
        }
    }
}

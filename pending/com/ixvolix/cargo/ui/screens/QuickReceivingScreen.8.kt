package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.RecentReceivedPackage
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambOutline
import kotlinx.coroutines.CoroutineScope

// Header action: opens the upload queue.
internal fun openUploadQueue(showUploadQueue: MutableState<Boolean>) {
    showUploadQueue.value = true
}

/**
 * Shows at most three rows: local queue entries first, then recent packages from the server.
 */
@Composable
private fun ReceivingRecentPackagesCard(
    pendingEntries: List<QueuedReceiving>,
    completedEntries: List<QueuedReceiving>,
    recentPackages: List<RecentReceivedPackage>,
    queuedShipmentIds: Set<Int>,
    recentLoading: Boolean,
    recentError: Boolean,
    context: Context,
    compact: Boolean,
    scope: CoroutineScope,
    repository: AmbCargoRepository,
    openingRecentId: MutableIntState,
    openRecentError: MutableState<String?>,
    receipt: MutableState<ReceiptState?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    queuedDetailError: MutableState<String?>,
    selectedQueueId: MutableState<String?>,
    session: SessionStore
) {
    // Pending and completed queued entries share this list, newest first.
    // Remote recent-packages rows whose shipment is still tracked by the local
    // queue are hidden here, so the same package never appears twice.
    val queuedEntries = (pendingEntries + completedEntries)
        .sortedByDescending { it.createdAt }
    val remoteInbound = recentPackages
        .filter { it.shipmentId !in queuedShipmentIds }
    // Queued entries always take the first slots, ahead of any remote package.
    val primaryEntries = queuedEntries.take(3)
    // Remote rows only fill the slots that queued entries leave free out of three. With 2 queued
    // entries, 1 remote row shows. With 3 or more queued entries, no remote row shows.
    // coerceAtLeast keeps the count from going negative.
    val secondaryEntries = remoteInbound.take((3 - primaryEntries.size).coerceAtLeast(0))
    when {
        // The spinner shows only while nothing is listed. Once any queued or remote row exists,
        // loading runs without an indicator.
        primaryEntries.isEmpty() && secondaryEntries.isEmpty() && recentLoading -> {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Loading recent packages…", color = ambMuted, fontSize = 12.sp)
            }
        }
        // Checked after loading, so an error message never replaces the spinner. It shows only
        // when there are no rows at all.
        primaryEntries.isEmpty() && secondaryEntries.isEmpty() && recentError -> {
            Text("Recent packages unavailable", modifier = Modifier.padding(14.dp), color = ambMuted, fontSize = 12.sp)
        }
        primaryEntries.isNotEmpty() || secondaryEntries.isNotEmpty() -> {
            // The "queued:" and "recent:" key prefixes keep a queued id from clashing with an
            // equal remote id. Without them, rows could swap state on recomposition.
            primaryEntries.forEachIndexed { index, entry ->
                key("queued:${entry.id}") {
                    if (index > 0) HorizontalDivider(color = ambOutline)
                    QueuedReceivingRow(entry, context, compact) {
                        // Completed jobs with a saved shipment open it; others show the queued confirmation.
                        if (entry.status == "completed" && entry.shipmentId > 0) {
                            openSavedShipment(
                                scope,
                                openingRecentId,
                                openRecentError,
                                repository,
                                receipt,
                                entry.shipmentId,
                                entry.name
                            )
                        } else {
                            showQueuedConfirmation(
                                queuedBonRequested,
                                queuedLabelRequested,
                                queuedDetailError,
                                selectedQueueId,
                                entry.id
                            )
                        }
                    }
                }
            }
            secondaryEntries.forEachIndexed { index, item ->
                key("recent:${item.id}") {
                    // A divider also goes above the first remote row whenever queued rows sit
                    // above it, so the two groups stay separated.
                    if (index > 0 || primaryEntries.isNotEmpty()) HorizontalDivider(color = ambOutline)
                    RecentReceivedRow(
                        item,
                        session,
                        {
                            openSavedShipment(
                                scope,
                                openingRecentId,
                                openRecentError,
                                repository,
                                receipt,
                                item.shipmentId,
                                item.customerName,
                                item.id
                            )
                        },
                        compact
                    )
                }
            }
        }
        else -> Text("No packages received yet.", modifier = Modifier.padding(14.dp), color = ambMuted, fontSize = 12.sp)
    }
}

package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.StatusChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            // The financial chip appears only with finance access; SpaceBetween then pushes it to
            // the far end of the row.
            if (canViewFinance) StatusChip(shipment.financialStatus)
        }

        // Receiver info
        Text(
            stringResource(R.string.receiver_line, shipment.receiverName, shipment.receiverPhone),
            fontWeight = FontWeight.Bold
        )

        // Balance
        if (canViewFinance) {
            val balanceText = stringResource(
                R.string.balance_line,
                d.financials.currency,
                "%.2f".format(d.financials.balance)
            )
            // Anything above 0.009 counts as an outstanding balance and shows in the error colour.
            // Zero, credit and sub-cent remainders show in the secondary colour, so 0.004 prints
            // as "0.00" and is not flagged.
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
 * Adds one list item that compares scanned codes against the expected set and offers the unload
 * action.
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
        val onScannedCode = remember(expected, scope, repository, codeNotInShipmentTemplate, shipment) {
            onCode
        }
        // Completion needs every expected code scanned plus one of the two permissions. If nothing
        // is expected, containsAll is true and only the permission decides.
        val canComplete = scannedState.value.containsAll(expected) &&
            (session.can("storage.manage") || session.can("items.edit"))
        val onComplete = remember<() -> Unit>(scope, repository, id) {
            {
                // Busy is set synchronously before the coroutine starts, so it is already true
                // while the unload runs.
                busyState.value = true
                scope.launch { completeUnload() }
            }
        }
        VerificationCard(
            stringResource(R.string.unload_shipment),
            stringResource(R.string.unload_hint),
            expected,
            scannedState.value,
            onOpenScanner,
            onScannedCode,
            stringResource(R.string.complete_unload),
            canComplete,
            onComplete
        )
    }
}

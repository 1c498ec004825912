package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambGreen
import com.ixvolix.cargo.ui.theme.ambNavy
import com.ixvolix.cargo.ui.theme.ambRed
import com.ixvolix.cargo.ui.theme.ambWhite
import com.ixvolix.cargo.ui.theme.ambYellow
import com.ixvolix.cargo.ui.theme.ambYellowSoft

/**
 * Dialog with the details of one queued receiving. It offers retry, continue and close, and stays
 * locked while isRetrying is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OpenQueuedReceivingDialog(
    job: QueuedReceiving,
    isRetrying: Boolean,
    detailError: String?,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onClose: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!isRetrying) onClose() },
        title = {
            Column {
                // A blank name falls back to a generic title. It is capped at two lines.
                Text(
                    text = job.name.ifBlank { "Pending receiving" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The tracking id line is shown only when an id exists.
                if (job.trackingId.isNotBlank()) {
                    Text(
                        text = "Tracking id: ${job.trackingId}",
                        color = ambNavy,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ReceivingFieldRow("Status", receivingSyncStatusLabel(job.status, job.trackingBrands, job.sourceType))
                ReceivingFieldRow("Tracking", job.trackingCode.ifBlank { "$" })
                ReceivingFieldRow("Client", job.clientName.ifBlank { "Checking..." })
                ReceivingFieldRow("Branch", job.branchId.ifBlank { "-" })
                ReceivingFieldRow("Received weight", job.receivedWeight.ifBlank { "-" })
                // The row is "-" only when all three sizes are blank. If any one is set, the
                // others are printed as they are, so L=10, W blank and H=5 shows "10 x  x 5".
                ReceivingFieldRow("Dimensions", if (job.dimL.isBlank() && job.dimW.isBlank() && job.dimH.isBlank()) "-" else "${job.dimL} x ${job.dimW} x ${job.dimH}")
                // No ifBlank here, because ReceivingFieldRow already turns a blank date into "-".
                ReceivingFieldRow("Date in", job.receivedDate)
                ReceivingFieldRow("Courier delivery", job.courierDeliveryDate.ifBlank { "-" })
                ReceivingFieldRow("Cargo type", job.cargoType.ifBlank { "-" })
                ReceivingFieldRow("Put away", job.putawayLocation.ifBlank { "-" })
                // A single brand is already part of the status label, so the list appears only
                // when there are two or more.
                if (job.trackingBrands.size > 1) {
                    ReceivingFieldRow("Tracking brands", job.trackingBrands.joinToString(", "))
                }
                if (job.rawReceivedText.isNotBlank()) {
                    Text(
                        text = "Initial received text",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = job.rawReceivedText,
                        color = Color(0xFF263238),
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                // A blank detailError counts as no error.
                detailError?.takeIf { it.isNotBlank() }?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The hint text depends on receivingQueueCanEdit(job). The dialog's buttons do
                // not.
                if (receivingQueueCanEdit(job)) {
                    Text(
                        text = "Online receiving is available for this row. Complete client, room, photos, and final pieces in Continue.",
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                } else {
                    Text(
                        text = "This row cannot be edited right now. Retry sync after connection returns.",
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Retry is offered when the row needs attention or a non-blank detail error
                // exists. The same rule is used on the confirmation page.
                if (job.status == "needs_attention" || !detailError.isNullOrBlank()) {
                    TextButton(onClick = onRetry, enabled = !isRetrying) {
                        Text("Retry sync")
                    }
                }
                // This button is shown whether or not receivingQueueCanEdit(job) is true. That
                // check only picks the hint text above.
                Button(
                    onClick = onContinue,
                    colors = ButtonDefaults.buttonColors(containerColor = ambYellow, contentColor = ambBlack)
                ) {
                    Text("Edit now", fontWeight = FontWeight.Black)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !isRetrying) {
                Text("Close")
            }
        }
    )
}

/**
 * Label above value. A blank value shows "-".
 */
@Composable
private fun ReceivingFieldRow(label: String, value: String) {
    Column {
        Text(label, color = ambNavy, fontSize = 12.sp, fontWeight = FontWeight.Black)
        // Every blank value is shown as "-", so callers only need ifBlank for a different
        // placeholder, such as "Checking..." for the client.
        Text(value.ifBlank { "-" }, color = Color(0xFF263238), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// Pending-confirmation view for a queued fast receiving: header, package name,
// action buttons and status messages.
@Composable
private fun FastReceivingPendingConfirmation(
    job: QueuedReceiving,
    detailError: String?,
    bonRequested: Boolean,
    labelRequested: Boolean,
    onBon: () -> Unit,
    onLabel: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    onStartNew: () -> Unit,
    canPrintLabels: Boolean
) {
    // The background is applied before scrolling and the padding after it, so the padding scrolls
    // with the content. Scrolling keeps the lower buttons reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ambWhite)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("RECEIVING SAVED", modifier = Modifier.weight(1f), color = ambGreen, fontWeight = FontWeight.Black, fontSize = 13.sp)
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close", tint = ambNavy) }
        }
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = ambGreen, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(10.dp))
        Text(
            text = job.name,
            textAlign = TextAlign.Center,
            color = ambBlack,
            fontSize = 26.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.Black,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(15.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = ambYellowSoft),
            border = BorderStroke(1.dp, ambYellow)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the client name has a fallback. A blank branchId leaves a trailing "Client
                // - ".
                Text("${job.clientName.ifBlank { "Unknown client" }} - ${job.branchId}", color = ambYellow, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("Tracking: ${job.trackingCode.ifBlank { "$" }}", color = ambYellow, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(4.dp))
                Text("Date in: ${job.receivedDate}", color = ambYellow, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (job.trackingId.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Traz\u0103tor: ${job.trackingId}", color = ambYellow, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Button(
                onClick = onBon,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ambBlack, contentColor = ambWhite)
            ) {
                Icon(Icons.Default.Print, null, modifier = Modifier.size(19.dp))
                Spacer(Modifier.width(4.dp))
                Text("DOWNLOAD BON", fontWeight = FontWeight.Black)
            }
            // Disabled without canPrintLabels. The permission message below explains why.
            Button(
                onClick = onLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = canPrintLabels,
                colors = ButtonDefaults.buttonColors(containerColor = ambYellow, contentColor = ambBlack)
            ) {
                Icon(Icons.Default.Print, null, modifier = Modifier.size(19.dp))
                Spacer(Modifier.width(4.dp))
                Text("PRINT CLIENT LABEL", fontWeight = FontWeight.Black)
            }
            // Lists only the requested documents. Both give "BON and Label queued ...", and a
            // single one gives "BON queued ..." or "Label queued ...".
            if (bonRequested || labelRequested) {
                Text(
                    text = listOfNotNull(
                        "BON".takeIf { bonRequested },
                        "Label".takeIf { labelRequested }
                    ).joinToString(" and ") + " queued for printing when the server confirms the package. Keep this page open.",
                    color = ambGreen,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
            if (!canPrintLabels) {
                Text("Your role needs labels.print permission.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            if (job.error.isNotBlank() || !detailError.isNullOrBlank()) {
                // A non-null detailError is shown in place of job.error.
                Text(detailError ?: job.error, color = ambRed, fontSize = 12.sp)
            }
            // Same condition as the dialog's retry button.
            if (job.status == "needs_attention" || !detailError.isNullOrBlank()) {
                OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Replay, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Retry Sync")
                }
            }
            Button(
                onClick = onStartNew,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ambNavy, contentColor = Color.White)
            ) {
                Icon(Icons.Default.FlashOn, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("New Fast Receiving", fontWeight = FontWeight.Black)
            }
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Close, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Close")
            }
        }
    }
}

/**
 * Field caption. Required fields get a red asterisk.
 */
@Composable
private fun FastFieldLabel(label: String, required: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Black)
        if (required) {
            Text(" *", color = Color(0xFFE53935), fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    }
}

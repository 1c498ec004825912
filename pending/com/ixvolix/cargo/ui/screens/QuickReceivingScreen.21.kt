package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.print.BluetoothLabelPrinter
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbGreen
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowSoft
import kotlinx.coroutines.launch

@Composable
private fun FastReceivingConfirmation(
    session: SessionStore,
    repository: AmbCargoRepository,
    receipt: FastReceipt,
    openBonAfterSync: Boolean = false,
    printLabelAfterSync: Boolean = false,
    onClose: () -> Unit,
    onStartNew: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val printer = remember { BluetoothLabelPrinter(context) }
    val builtInPrinter = remember { SunmiBuiltInPrinter(context) }
    val destinations = remember { PrinterDestinations(context) }
    // The keyed `remember` calls reset detail, item, count and dialog state when a different
    // shipment is shown. `printing`, `message`, `warning` and `reconciliationNeeded` are not keyed
    // and carry over.
    var detail by remember(receipt.shipmentId) {
        androidx.compose.runtime.mutableStateOf(receipt.detail)
    }
    // Starts on the preferred item, or on the first item when the preferred id is absent. It is
    // null for a shipment with no items.
    var pendingItem by remember(receipt.shipmentId, receipt.preferredItemId) {
        androidx.compose.runtime.mutableStateOf(
            receipt.detail.items.firstOrNull { it.id == receipt.preferredItemId }
                ?: receipt.detail.items.firstOrNull()
        )
    }
    var sentCount by remember(receipt.shipmentId) { androidx.compose.runtime.mutableIntStateOf(0) }
    var printing by remember { androidx.compose.runtime.mutableStateOf(false) }
    var message by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var warning by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var showBon by remember(receipt.shipmentId) {
        androidx.compose.runtime.mutableStateOf(openBonAfterSync)
    }
    var reconciliationNeeded by remember { androidx.compose.runtime.mutableStateOf(false) }

    // Builds the label from the current item and count, routes it to a printer, then records one
    // printed package on the backend and reloads the detail. The early return on `printing` means
    // an auto-print and a button tap cannot start two jobs at once.
    fun startPrint() {
        if (printing) return
        // Snapshot of the detail when the print starts, so the package record and reload below
        // target this shipment even if `detail` is replaced while the coroutine runs.
        val activeDetail = detail
        val template = LabelPrintTemplate(
            itemId = pendingItem?.id,
            shipmentCode = activeDetail.shipment.code,
            customerName = activeDetail.shipment.customerName,
            itemSerial = pendingItem?.remoteId?.takeIf { it > 0 } ?: pendingItem?.id,
            itemCode = pendingItem?.description,
            brand = pendingItem?.brand,
            model = pendingItem?.model,
            qty = pendingItem?.qty ?: 1,
            packageCopyLabel = "PACKAGE 1 OF ${sentCount + 1}"
        )
        printing = true
        warning = null
        scope.launch {
            var printerName: String? = null
            runCatching {
                val routed = destinations.printLabelTemplateSafely(
                    builtInPrinter = builtInPrinter,
                    bluetoothPrinter = printer,
                    template = template
                )
                printerName = routed.printerName
                // When the printer cannot confirm delivery, no package record is created and
                // printing stays disabled until the refresh button below clears
                // `reconciliationNeeded`.
                if (routed.status == PrintDeliveryStatus.ReconciliationNeeded) {
                    reconciliationNeeded = true
                    warning = routed.warning ?: BUILT_IN_PRINTER_RECONCILIATION_MESSAGE
                    return@runCatching
                }
                warning = routed.warning
                // The record is created only after the printer accepted the job, and exactly one
                // package is requested per print.
                val labels = repository.createPrintedPackages(activeDetail.shipment.id, 1)
                // An empty result means the label is physically printed but has no backend record.
                // `sentCount` is not increased in that case.
                if (labels.isEmpty()) {
                    warning = "Printed by ${routed.printerName}, but the backend did not accept the label record. Retry backend records to avoid missing package history."
                    return@runCatching
                }
                val updated = repository.loadDetail(activeDetail.shipment.id)
                detail = updated
                // Keeps the same item selected after the reload, and falls back to the first item
                // if that id is gone. It becomes null when the shipment has no items.
                pendingItem = updated.items.firstOrNull { it.id == pendingItem?.id }
                    ?: updated.items.firstOrNull()
                sentCount += 1
                message = "Package label sent to ${routed.printerName}."
            }.onFailure {
                // `printerName` is still null if routing threw before returning, so the message
                // names the selected destination instead.
                warning = it.friendlyActionMessage(
                    printerName = printerName ?: destinations.selectedLabel().printLabel
                )
            }
            // Runs after both success and failure, which re-enables every button that is gated on
            // `printing`.
            printing = false
        }
    }

    // Keyed on the shipment and the flag, so the automatic print fires once per receipt and not on
    // every recomposition.
    LaunchedEffect(receipt.shipmentId, printLabelAfterSync) {
        if (printLabelAfterSync) startPrint()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AmbWhite),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 620.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "RECEIVING CONFIRMED",
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    color = AmbGreen
                )
                // Closing is blocked while a print is in flight, so the screen is not left before
                // the record and reload finish.
                IconButton(onClick = onClose, enabled = !printing) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Reprint lookup",
                        tint = AmbBlack
                    )
                }
            }
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = AmbGreen,
                modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = receipt.customerName,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                color = AmbBlack,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(15.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = AmbYellowSoft),
                border = BorderStroke(1.dp, AmbYellow)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // The card follows `receipt.preferredItemId`, not `pendingItem`, so after a
                    // fallback it can show a different item than the one being printed.
                    val item = detail.items.firstOrNull { it.id == receipt.preferredItemId }
                        ?: detail.items.firstOrNull()
                    Text(
                        detail.shipment.code,
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp,
                        color = AmbBlack
                    )
                    Text(
                        item?.description ?: "Package label",
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp,
                        color = AmbBlack,
                        maxLines = 2
                    )
                    Text(
                        buildString {
                            // Blank or missing values show as "-". For example, a missing brand
                            // with model "X1" displays "- / X1".
                            append(item?.brand?.takeIf { it.isNotBlank() } ?: "-")
                            append(" / ")
                            append(item?.model?.takeIf { it.isNotBlank() } ?: "-")
                        },
                        color = AmbMuted,
                        fontSize = 12.sp,
                        maxLines = 2
                    )
                    Text(
                        "SUCCESSFUL PRINTS THIS SESSION: $sentCount",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = AmbMuted
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Button(
                    onClick = { showBon = true },
                    enabled = !printing,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmbBlack, contentColor = AmbWhite)
                ) {
                    Icon(Icons.Filled.Print, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("PRINT BON D'ENTRÉE", fontWeight = FontWeight.Black)
                }
                Button(
                    onClick = { startPrint() },
                    enabled = !printing && !reconciliationNeeded && session.can("labels.print"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)
                ) {
                    if (printing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = AmbBlack,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Filled.Print, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "PRINT PACKAGE LABEL",
                        fontWeight = FontWeight.Black
                    )
                }
                Text(
                    "First print labels the saved package. Each additional successful print creates a new package with a new barcode.",
                    fontSize = 11.sp,
                    color = AmbMuted,
                    textAlign = TextAlign.Center
                )
                if (!session.can("labels.print")) {
                    Text("Your role needs labels.print permission.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                message?.let {
                    Text(it, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = AmbGreen)
                }
                warning?.let {
                    Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                }
                if (reconciliationNeeded) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The flag and warning are cleared before the reload. If the
                                // reload fails, the flag is set again so printing stays disabled.
                                reconciliationNeeded = false
                                warning = null
                                runCatching { repository.loadDetail(detail.shipment.id) }
                                    .onSuccess { refreshed ->
                                        detail = refreshed
                                        pendingItem = refreshed.items.firstOrNull { it.id == pendingItem?.id }
                                            ?: refreshed.items.firstOrNull()
                                    }
                                    .onFailure {
                                        reconciliationNeeded = true
                                        warning = it.friendlyActionMessage("the printed label")
                                    }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("REFRESH AFTER CONFIRMED PRINT")
                    }
                }
                Button(
                    onClick = onStartNew,
                    enabled = !printing,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmbNavy, contentColor = Color.White)
                ) {
                    Text("RECEIVE ANOTHER ITEM", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(
                    onClick = onClose,
                    enabled = !printing,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("REPRINT BY PHONE LOOKUP")
                }
            }
        }
    }

    // The bon uses the shipment's creation time as the received time, and its operator name is
    // empty when no user is signed in.
    if (showBon) {
        BonPreviewDialog(
            shipment = detail.shipment,
            items = detail.items,
            operatorName = session.user?.name.orEmpty(),
            receivedAt = detail.shipment.createdAt
        ) { showBon = false }
    }
}

package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ContainerWorkspace
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.print.ContainerManifestPrinter
import com.ixvolix.cargo.scanner.BarcodeScannerDialog
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.ui.components.ContainerBadge
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.components.LoadingBlock
import com.ixvolix.cargo.ui.components.Metric
import com.ixvolix.cargo.ui.components.PageTitle
import com.ixvolix.cargo.ui.components.SmallField
import com.ixvolix.cargo.ui.components.localizedStatusText
import com.ixvolix.cargo.util.copyUriToCache
import com.ixvolix.cargo.util.createCameraFile
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


private val containerStatuses = listOf("open", "full", "closed", "departed", "in_transit", "arrived", "unloaded", "delivered")

@Composable
fun ContainerDetailScreen(session: SessionStore, repository: AmbCargoRepository, navController: NavController, id: Int, refreshKey: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val workspace = remember(id) { mutableStateOf(repository.peekContainerWorkspace(id)) }
    val busy = remember { mutableStateOf(false) }
    val loadingScanBusy = remember { mutableStateOf(false) }
    val completeDialog = remember { mutableStateOf(false) }
    val seal = remember { mutableStateOf("") }
    val closurePhoto = remember { mutableStateOf<File?>(null) }
    val cameraFile = remember { mutableStateOf<Pair<File, Uri>?>(null) }
    val loadingScanMessage = remember { mutableStateOf<String?>(null) }
    val loadingScanSuccess = remember { mutableStateOf<Boolean?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val expandedShipment = remember { mutableIntStateOf(-1) }
    val selectedInvoice = remember { mutableStateOf<ShipmentDetail?>(null) }
    var typed by remember { mutableStateOf("") }
    var scanner by remember { mutableStateOf(false) }
    var choosingInvoice by remember { mutableStateOf(false) }
    val canLoad = session.canUseContainerStatus("full")
    val canUnload = session.canUseContainerStatus("unloaded")
    val w = workspace.value
    val status = w?.container?.status?.lowercase(Locale.ROOT).orEmpty()
    val loading = canLoad && status in setOf("open", "full")
    val unloading = canUnload && status in setOf("arrived", "unloaded")
    val scanTone = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull() }
    DisposableEffect(scanTone) { ScanToneDisposable(scanTone) }

    fun onScan(code: String) {
        if (code.isBlank() || loadingScanBusy.value || !(loading || unloading)) return
        loadingScanBusy.value = true
        scope.launch {
            val r = if (unloading) repository.unloadPackageByScan(id, code) else repository.loadShipmentByScan(id, code)
            loadingScanBusy.value = false
            loadingScanMessage.value = r.value ?: r.error
            loadingScanSuccess.value = r.isSuccess
            if (r.isSuccess) {
                typed = ""
                scanTone?.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            }
            refresh.intValue += 1
        }
    }
    val currentHandler = rememberUpdatedState<(String) -> Unit> { onScan(it) }
    LaunchedEffect(id, refresh.intValue, refreshKey) {
        val r = repository.containerWorkspace(id, refresh.intValue > 0 || refreshKey > 0)
        if (r.isSuccess) workspace.value = r.value else error.value = r.error
    }
    LaunchedEffect(id) { containerWorkspacePoll(repository, id, busy, loadingScanBusy, completeDialog, workspace) }
    LaunchedEffect(canLoad, canUnload, id) { containerScanCapture(canLoad, canUnload, navController, id, workspace, currentHandler) }

    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) closurePhoto.value = cameraFile.value?.first
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraFile.value?.let { takePicture.launch(it.second) }
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) closurePhoto.value = runCatching { copyUriToCache(context, uri, "container_closure") }.getOrNull()
    }
    fun runAction(action: suspend () -> Unit) {
        busy.value = true
        error.value = null
        scope.launch { action() }
    }

    Column(Modifier.fillMaxSize()) {
        PageTitle(w?.container?.code ?: stringResource(R.string.container), w?.container?.containerNumber) {
            if (w != null) IconButton(enabled = !busy.value, onClick = { runAction { printContainerManifest(context, w, error, busy) } }) {
                Icon(Icons.Default.Print, stringResource(R.string.container_ui_print_manifest))
            }
        }
        error.value?.let { ErrorBlock(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
        if (w == null) {
            if (error.value == null) LoadingBlock()
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            val c = w.container
            item {
                ContainerBadge(c, status = c.status)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Metric(stringResource(R.string.loaded_cbm), fmtCbm(c.loadedCbm), Modifier.weight(1f))
                    Metric(stringResource(R.string.remaining_cbm), fmtCbm(c.remainingCbm), Modifier.weight(1f))
                    Metric(stringResource(R.string.shipments), w.shipments.size.toString(), Modifier.weight(1f))
                }
                LinearProgressIndicator(progress = { (c.occupancyPercent / 100).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                Text(stringResource(R.string.capacity_line, fmtCbm(c.loadedCbm), fmtCbm(c.maxCbm), "%.0f".format(c.occupancyPercent)))
            }
            if (loading || unloading) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(if (unloading) R.string.container_ui_scan_unloading else R.string.container_ui_scan_loading), fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(typed, { typed = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.enter_code_manual)) }, singleLine = true)
                            IconButton(onClick = { scanner = true }) { Icon(Icons.Default.QrCodeScanner, stringResource(R.string.scan_code)) }
                        }
                        Button(onClick = { onScan(typed) }, enabled = !loadingScanBusy.value && typed.isNotBlank()) { Text(stringResource(R.string.submit_code)) }
                        loadingScanMessage.value?.let {
                            Text(it, color = if (loadingScanSuccess.value == true) Color(0xFF17633F) else MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            val statuses = containerStatuses.filter { it != status && session.canUseContainerStatus(it) }
            if (statuses.isNotEmpty()) item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    statuses.forEach { s ->
                        OutlinedButton(enabled = !busy.value, onClick = {
                            runAction {
                                val r = repository.updateContainerStatus(id, s)
                                busy.value = false
                                if (r.isSuccess) refresh.intValue += 1 else error.value = r.error
                            }
                        }) { Text(localizedStatusText(s)) }
                    }
                }
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (loading || unloading) Button(enabled = !busy.value, onClick = { completeDialog.value = true }) {
                        Text(stringResource(if (unloading) R.string.container_ui_complete_unloading else R.string.container_ui_complete_loading))
                    }
                    if (session.can("invoices.view") && w.shipments.isNotEmpty()) OutlinedButton(enabled = !busy.value, onClick = { choosingInvoice = true }) {
                        Text(stringResource(R.string.container_ui_print_invoice))
                    }
                }
            }
            items(w.shipments, key = { it.id }) { ship ->
                val shipItems = w.packages.filter { it.shipmentId == ship.id }
                Card(Modifier.fillMaxWidth()) {
                    ContainerDetailContent(expandedShipment, expandedShipment.intValue == ship.id, ship, shipItems, shipItems.count(::isScannedPackage), navController)
                }
            }
        }
    }

    if (scanner) BarcodeScannerDialog(onDismiss = { scanner = false }, onCode = { scanner = false; onScan(it) })
    if (completeDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) completeDialog.value = false },
            title = { Text(stringResource(if (unloading) R.string.container_ui_unload_title else R.string.container_ui_complete_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(if (unloading) R.string.container_ui_unload_note else R.string.container_ui_finish_note))
                    if (!unloading) {
                        SmallField(seal.value, { seal.value = it }, stringResource(R.string.container_ui_seal))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedButton(onClick = {
                                cameraFile.value = createCameraFile(context, "container_closure")
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    takePicture.launch(cameraFile.value!!.second)
                                } else cameraPermission.launch(Manifest.permission.CAMERA)
                            }) { Text(stringResource(R.string.container_ui_take_photo)) }
                            OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text(stringResource(R.string.container_ui_choose_photo)) }
                        }
                        if (closurePhoto.value != null) Text(stringResource(R.string.container_ui_photo_selected))
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy.value && (unloading || seal.value.isNotBlank()), onClick = {
                    runAction { containerCompleteLoad(unloading, repository, id, seal, closurePhoto, busy, completeDialog, loadingScanMessage, loadingScanSuccess, refresh, error) }
                }) { Text(stringResource(R.string.container_ui_confirm)) }
            },
            dismissButton = { TextButton(enabled = !busy.value, onClick = { completeDialog.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    if (choosingInvoice && w != null) {
        AlertDialog(
            onDismissRequest = { choosingInvoice = false },
            title = { Text(stringResource(R.string.container_ui_select_invoice)) },
            text = {
                Column {
                    w.shipments.forEach { ship ->
                        TextButton(onClick = {
                            choosingInvoice = false
                            runAction { containerDetailInvoiceCheck(repository, ship, context, busy, selectedInvoice, error) }
                        }) { Text(ship.shipmentNo) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosingInvoice = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    selectedInvoice.value?.let { d ->
        ShipmentPdfPreviewDialog(
            ShipmentPdfType.INVOICE,
            d.shipment,
            d.items,
            d.invoices.first { it.invoiceType == "final" },
            canEditQuote = false,
            onEditQuote = NoOpAction,
            onDismiss = { selectedInvoice.value = null }
        )
    }
}

private suspend fun containerWorkspacePoll(
    repository: AmbCargoRepository,
    id: Int,
    busy: MutableState<Boolean>,
    loadingScanBusy: MutableState<Boolean>,
    completeDialog: MutableState<Boolean>,
    workspace: MutableState<ContainerWorkspace?>
) {
    while (true) {
        delay(3000)
        // Polling is skipped while a request, scan or completion dialog is active, so a background
        // refresh cannot replace the workspace mid-action.
        if (!busy.value && !loadingScanBusy.value && !completeDialog.value) {
            val latest = repository.containerWorkspace(id, true)
            // A failed poll keeps the last workspace.
            if (latest.isSuccess) workspace.value = latest.value
        }
    }
}

private suspend fun containerScanCapture(
    canLoad: Boolean,
    canUnload: Boolean,
    nav: NavController,
    id: Int,
    workspace: MutableState<ContainerWorkspace?>,
    currentHandler: State<(String) -> Unit>
) {
    HardwareBarcodeBridge.beginCapture()
    // The collect call only returns when the flow ends, so cancellation is the normal way out. The
    // finally block ends capture in either case.
    try {
        HardwareBarcodeBridge.scans.collect(
            ContainerScanCollector(canLoad, canUnload, nav, id, workspace, currentHandler)
        )
    } finally {
        HardwareBarcodeBridge.endCapture()
    }
}

private class ContainerScanCollector(
    private val canLoad: Boolean,
    private val canUnload: Boolean,
    private val nav: NavController,
    private val id: Int,
    private val workspace: MutableState<ContainerWorkspace?>,
    private val currentHandler: State<(String) -> Unit>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val status = workspace.value?.container?.status?.lowercase(Locale.ROOT)
        val destination = nav.currentDestination
        // && binds tighter than ||, so each permission pairs only with its own statuses. A null
        // status, with no workspace loaded, matches neither set.
        if (canLoad && status in setOf("open", "full") ||
            canUnload && status in setOf("arrived", "unloaded")
        ) {
            // Scans reach the handler only while this container's own screen is the current
            // destination. The handler is read at emit time, so the latest one runs.
            if (destination?.route == "container/{id}" && nav.currentBackStackEntry?.arguments?.getInt("id") == id) {
                currentHandler.value(value)
            }
        }
    }
}

private suspend fun containerCompleteLoad(
    isUnloading: Boolean,
    repository: AmbCargoRepository,
    id: Int,
    seal: MutableState<String>,
    closurePhoto: MutableState<File?>,
    busy: MutableState<Boolean>,
    completeDialog: MutableState<Boolean>,
    loadingScanMessage: MutableState<String?>,
    loadingScanSuccess: MutableState<Boolean?>,
    refresh: MutableIntState,
    error: MutableState<String?>
) {
    // Unloading sends only the id; loading also sends the trimmed seal and the optional closure
    // photo.
    val result = if (isUnloading) repository.completeContainerUnloading(id) else repository.completeContainerLoading(id, seal.value.trim(), closurePhoto.value)
    busy.value = false
    if (result.isSuccess) {
        completeDialog.value = false
        loadingScanMessage.value = result.value
        loadingScanSuccess.value = true
        // Incremented rather than set, so every completion produces a new value.
        refresh.intValue += 1
    } else error.value = result.error
}

/**
 * Shows the invoice only when the shipment has a "final" invoice; otherwise the repository error,
 * or the no-invoice message naming the shipment number, is shown.
 */
private suspend fun containerDetailInvoiceCheck(
    repository: AmbCargoRepository,
    ship: Shipment,
    context: Context,
    busy: MutableState<Boolean>,
    selectedInvoice: MutableState<ShipmentDetail?>,
    error: MutableState<String?>
) {
    val result = repository.shipment(ship.id, true)
    // Cleared before branching so both success and failure release the busy state.
    busy.value = false
    if (result.isSuccess && result.value?.invoices?.any { it.invoiceType == "final" } == true)
        selectedInvoice.value = result.value
    else error.value = result.error ?: context.getString(R.string.container_ui_no_invoice, ship.shipmentNo)
}

private suspend fun printContainerManifest(
    context: Context,
    w: ContainerWorkspace,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // Rendering happens off the main thread; printing uses the rendered file.
        val file = withContext(Dispatchers.IO) {
            ContainerManifestPrinter.render(context, w)
        }
        ContainerManifestPrinter.print(context, w, file)
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        error.value = e.localizedMessage ?: "Manifest printing failed"
    } finally {
        // Cleared on success and failure alike, so busy never stays set after an exception.
        busy.value = false
    }
}

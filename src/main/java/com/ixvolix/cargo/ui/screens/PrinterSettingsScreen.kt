/*
 * Builds the printer settings screen, where the user picks a destination for reception receipts
 * (bon), package labels and invoices, and pairs and tests an external Bluetooth label printer.
 * PrinterSettingsScreen loads the current choices from PrinterDestinations and the saved device
 * from BluetoothLabelPrinter into local Compose state. Each chip tap updates that state and writes
 * the store in the same handler, so the screen and the stored settings move together. Connecting
 * and test printing run on Dispatchers.IO inside the screen's coroutine scope and report back
 * through one shared status line. PrintDestinationCard is the shared card for bon and invoice; the
 * label card is built inline because it offers "bluetooth_tspl" instead of "android_print_service"
 * and also holds the paired-device list.
 */
package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.print.BluetoothLabelPrinter
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbYellow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Has no save button. Every choice is persisted the moment it is tapped, so leaving with the back
 * arrow loses nothing.
 */
@Composable
fun PrinterSettingsScreen(nav: NavController) {
    val context = LocalContext.current
    // remember keeps one PrinterDestinations and one BluetoothLabelPrinter across recompositions,
    // built from the context of the first composition.
    val destinations = remember { PrinterDestinations(context) }
    val bluetooth = remember { BluetoothLabelPrinter(context) }
    val scope = rememberCoroutineScope()
    // These three targets are read from storage only once. After that, only the onChange and
    // onClick handlers below change them, and each handler also writes the store.
    var bonTarget by remember { mutableStateOf(destinations.bon()) }
    var invoiceTarget by remember { mutableStateOf(destinations.invoice()) }
    var labelTarget by remember { mutableStateOf(destinations.label()) }
    // Starting from the live permission check means a user who has already granted access sees the
    // device list straight away, without the Connect button.
    var permissionGranted by remember { mutableStateOf(bluetooth.hasPermission()) }
    // The counter's value is never read. It exists only as a key of the paired remember below, and
    // each increment forces the bonded-device list to be read again.
    var permissionRefresh by remember { mutableIntStateOf(0) }
    // Non-null while a connect is in flight. Every device button, Test label and Refresh are
    // disabled until it clears, so only one connect can run at a time.
    var connectingAddress by remember { mutableStateOf<String?>(null) }
    // Holds a single message line. Text starting with "Could not" is shown in the error colour.
    var status by remember { mutableStateOf<String?>(null) }
    var savedPrinter by remember { mutableStateOf(bluetooth.savedPrinter()) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
        // The counter is incremented even when the grant result matches the old flag, so the
        // paired list is still re-read.
        permissionRefresh++
        if (!granted) status = "Allow Nearby Devices to configure a Bluetooth label printer."
    }
    // Paired devices are re-read whenever permission, the refresh counter or the saved printer changes.
    val paired = remember(permissionGranted, permissionRefresh, savedPrinter?.address) {
        // Both the remembered flag and a live hasPermission call must pass, because the flag can
        // lag the system state. If pairedDevices throws, the list becomes empty instead of
        // breaking composition.
        if (!permissionGranted || !bluetooth.hasPermission()) emptyList<BluetoothDevice>()
        else runCatching { bluetooth.pairedDevices() }.getOrElse { emptyList() }
    }
    // The column scrolls because three cards plus a device list can be taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("PRINTER SETTINGS", color = AmbBlack, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text("Configure once. Use saved printers for future jobs.", color = AmbMuted, fontSize = 12.sp)
            }
        }

        // The bon card stores whichever of "sunmi_built_in" or "android_print_service" the user
        // taps, via setBon.
        PrintDestinationCard(
            title = "BON DE RÉCEPTION",
            detail = "Receipt printing",
            selected = bonTarget,
            onChange = { bonTarget = it; destinations.setBon(it) },
        )

        // The label card is written inline because its options and its Bluetooth section differ
        // from PrintDestinationCard.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFDFE2E6)),
            shape = RoundedCornerShape(15.dp),
        ) {
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Label, null, tint = AmbNavy)
                    Spacer(Modifier.width(9.dp))
                    Text("PACKAGE LABEL", color = AmbBlack, fontWeight = FontWeight.ExtraBold)
                }
                Text("Choose the printing system for package labels.", color = AmbMuted, fontSize = 12.sp)
                // The SUNMI chip appears only on hardware that
                // hasPrinterDestinations.hasSunmiPrinter() reports. If the stored value is
                // "sunmi_built_in" on other hardware, neither label chip shows as selected.
                if (PrinterDestinations.hasSunmiPrinter()) {
                    FilterChip(
                        selected = labelTarget == "sunmi_built_in",
                        onClick = {
                            labelTarget = "sunmi_built_in"
                            destinations.setLabel("sunmi_built_in")
                            status = "SUNMI built-in saved. Labels will use the native printer service."
                        },
                        label = { Text("SUNMI built-in") },
                        leadingIcon = if (labelTarget == "sunmi_built_in") {
                            { Icon(Icons.Default.Check, null) }
                        } else null,
                    )
                }
                // This chip only switches the destination. Choosing an actual device happens in
                // the paired list below, which also sets this value when a connect succeeds.
                FilterChip(
                    selected = labelTarget == "bluetooth_tspl",
                    onClick = {
                        labelTarget = "bluetooth_tspl"
                        destinations.setLabel("bluetooth_tspl")
                        status = "External TSPL label printer selected."
                    },
                    label = { Text("Bluetooth TSPL") },
                    leadingIcon = if (labelTarget == "bluetooth_tspl") {
                        { Icon(Icons.Default.Check, null) }
                    } else null,
                )
                // The hint follows labelTarget, so it changes at once when a chip is tapped.
                if (labelTarget == "sunmi_built_in") {
                    Text("SUNMI prints the existing label design as a bitmap on built-in receipt paper (58/80 mm). For full-size 4×6 labels, select an external TSPL label printer.", color = AmbMuted, fontSize = 11.sp)
                } else {
                    Text("Pair an actual TSPL label printer below. SUNMI 'InnerPrinter' is not a Bluetooth TSPL device.", color = AmbMuted, fontSize = 11.sp)
                }

                Text("EXTERNAL BLUETOOTH PRINTER", color = AmbMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                // Shows the stored device as name and address, or a placeholder when nothing is
                // saved.
                Text(
                    savedPrinter?.let { "Saved: ${it.name} (${it.address})" } ?: "No printer selected",
                    color = AmbBlack,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both the flag and the live check must pass before the device list is shown.
                // Otherwise only the permission button appears.
                if (!permissionGranted || !bluetooth.hasPermission()) {
                    Button(
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                            else { permissionGranted = bluetooth.hasPermission(); permissionRefresh++ }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack),
                    ) { Text("Connect Bluetooth") }
                } else {
                    // The warning does not hide the list. The device buttons below are disabled
                    // through their enabled condition while Bluetooth is off.
                    if (!bluetooth.isBluetoothEnabled()) Text("Turn on Bluetooth to connect to a label printer.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    if (paired.isEmpty()) Text("No paired printers found. Pair your printer in Android Bluetooth settings.", color = AmbMuted, fontSize = 12.sp)
                    paired.forEach { device ->
                        val address = device.address
                        // Reading device.name can throw or return null or blank. In every such
                        // case the MAC address is used as the label, so an unnamed device shows as
                        // its address.
                        val name = runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: address
                        OutlinedButton(
                            onClick = {
                                if (connectingAddress != null) return@OutlinedButton
                                status = null; connectingAddress = address
                                scope.launch {
                                    // connectAndSave runs off the main thread. runCatching turns
                                    // any exception into the onFailure branch, and that
                                    // exception's message goes into status.
                                    runCatching { withContext(Dispatchers.IO) { bluetooth.connectAndSave(device, name) } }
                                        .onSuccess {
                                            // The saved printer is reloaded from
                                            // BluetoothLabelPrinter instead of being built here,
                                            // so the screen shows exactly what was stored.
                                            savedPrinter = bluetooth.savedPrinter()
                                            // A successful connect also makes Bluetooth TSPL the
                                            // label destination, both on screen and in storage.
                                            labelTarget = "bluetooth_tspl"
                                            destinations.setLabel("bluetooth_tspl")
                                            status = "Saved $name as the label printer."
                                        }
                                        .onFailure { status = "Could not connect to $name: ${it.message}" }
                                    // Cleared after success or failure alike, so the buttons
                                    // become enabled again whatever the result.
                                    connectingAddress = null
                                    permissionRefresh++
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = connectingAddress == null && bluetooth.isBluetoothEnabled(),
                        ) {
                            // Only the row whose address matches connectingAddress shows the
                            // spinner. Other rows show a check when they are the saved printer, or
                            // a printer icon when they are not.
                            if (connectingAddress == address) CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp) else Icon(if (savedPrinter?.address == address) Icons.Default.CheckCircle else Icons.Default.Print, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp)); Text(name, maxLines = 1); Spacer(Modifier.weight(1f))
                            if (savedPrinter?.address == address) Text("SAVED", color = AmbNavy, fontSize = 10.sp)
                        }
                    }
                    // Test label appears only once a printer has been saved.
                    if (savedPrinter != null) {
                        TextButton(onClick = {
                            scope.launch {
                                // The state is read again inside the coroutine, and the print is
                                // dropped if no printer is saved at that moment.
                                val printer = savedPrinter ?: return@launch
                                // trim removes the trailing space when the exception has no
                                // message, giving "Could not print the test label." on its own.
                                runCatching { withContext(Dispatchers.IO) { bluetooth.testPrint(printer) } }
                                    .onSuccess { status = "Test label sent to ${printer.name}." }
                                    .onFailure { status = "Could not print the test label. ${it.message.orEmpty()}".trim() }
                                // The counter is incremented after the test print too, so the
                                // paired list is re-read.
                                permissionRefresh++
                            }
                        }, enabled = connectingAddress == null) { Text("Test label") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refresh re-reads both the bonded devices (through the counter) and the
                    // stored printer. This picks up devices paired in system settings while the
                    // screen was open.
                    OutlinedButton(onClick = {
                        permissionRefresh++
                        savedPrinter = bluetooth.savedPrinter()
                    }, enabled = connectingAddress == null) { Text("Refresh") }
                    // Opens the system Bluetooth settings with FLAG_ACTIVITY_NEW_TASK. If the
                    // launch throws, for example because no activity handles the intent, its
                    // message goes into status instead of crashing.
                    OutlinedButton(onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure { status = it.message ?: "Bluetooth settings unavailable" } }) { Text("Open Bluetooth") }
                }
                // The colour is picked by prefix, so a new error message must start with "Could
                // not" to be shown in red. The permission-denied hint is shown in navy.
                status?.let { Text(it, color = if (it.startsWith("Could not")) MaterialTheme.colorScheme.error else AmbNavy, fontSize = 12.sp) }
            }
        }

        // The invoice card uses the same two options as bon and stores the choice through
        // setInvoice.
        PrintDestinationCard(
            title = "INVOICE",
            detail = "Invoice PDF printing",
            selected = invoiceTarget,
            onChange = { invoiceTarget = it; destinations.setInvoice(it) },
        )

        Text("SUNMI prints directly on a compatible built-in printer. Android Print Service opens the system print dialog; Android does not allow this app to silently choose a physical printer.", color = AmbMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Stateless: the caller owns the selected value, and onChange must both update that value and
 * persist it, or the chip will not move.
 */
@Composable
private fun PrintDestinationCard(title: String, detail: String, selected: String, onChange: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFDFE2E6)),
        shape = RoundedCornerShape(15.dp),
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ReceiptLong, null, tint = AmbNavy)
                Spacer(Modifier.width(9.dp))
                Column { Text(title, color = AmbBlack, fontWeight = FontWeight.ExtraBold); Text(detail, color = AmbMuted, fontSize = 12.sp) }
            }
            // As in the label card, the SUNMI option is shown only when built-in printer hardware
            // is detected.
            if (PrinterDestinations.hasSunmiPrinter()) {
                FilterChip(
                    selected = selected == "sunmi_built_in",
                    onClick = { onChange("sunmi_built_in") },
                    label = { Text("SUNMI built-in") },
                    leadingIcon = if (selected == "sunmi_built_in") {
                        { Icon(Icons.Default.Check, null) }
                    } else null,
                )
            }
            // Android Print Service is offered on every device, so the card always has at least
            // one option.
            FilterChip(
                selected = selected == "android_print_service",
                onClick = { onChange("android_print_service") },
                label = { Text("Android Print Service") },
                leadingIcon = if (selected == "android_print_service") {
                    { Icon(Icons.Default.Check, null) }
                } else null,
            )
        }
    }
}

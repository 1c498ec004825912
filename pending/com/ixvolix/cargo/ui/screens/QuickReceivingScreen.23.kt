package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BluetoothLabelPrinter
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts one label print on the configured destination; ignored while a print or a
// reconciliation is still pending.
private fun startFastPrint(
    printDestinations: PrinterDestinations,
    printer: BluetoothLabelPrinter,
    printing: MutableState<Boolean>,
    reconciliationNeeded: MutableState<Boolean>,
    warning: MutableState<String>,
    scope: CoroutineScope,
    message: MutableState<String>,
    receipt: FastReceipt,
    repository: AmbCargoRepository,
    builtInPrinter: SunmiBuiltInPrinter,
    pendingItem: MutableState<ShipmentItem?>,
    detail: MutableState<ShipmentDetail>,
    sentCount: MutableIntState
) {
    // A tap while a print is running or a reconciliation is pending returns with no warning, so
    // only one print can be in flight.
    if (isPrinting(printing) || reconciliationNeeded.value) return
    // Only this exact label selects the built-in printer; any other value goes down the Bluetooth
    // path.
    if (printDestinations.label() == "sunmi_built_in") {
        // Built-in printer: no Bluetooth device is needed, so print directly.
        if (!PrinterDestinations.hasSunmiPrinter()) {
            setWarning(warning, "SUNMI built-in is unavailable here. Select an external printer under Printer Settings.")
            return
        }
        // The built-in path passes a null device because no Bluetooth device is involved.
        printOnDestination(scope, printing, reconciliationNeeded, message, warning, receipt, repository, printDestinations, builtInPrinter, printer, pendingItem, detail, sentCount, null)
        return
    }
    // External destination: resolve the configured device and confirm it is still paired
    // before printing.
    if (!printer.hasPermission()) {
        setWarning(warning, "Bluetooth permission is missing. Open Menu > Printer settings to connect the label printer.")
        return
    }
    if (!printer.isBluetoothEnabled()) {
        setWarning(warning, "Bluetooth is off. Turn it on, then try printing again.")
        return
    }
    val savedAddress = printer.savedPrinter()?.address
    // A blank saved address skips the lookup. If listing paired devices throws, the list is
    // treated as empty and the user gets the "no longer paired" warning instead of a crash.
    // Addresses are compared ignoring case.
    val device = if (savedAddress.isNullOrBlank()) null
        else runCatching { printer.pairedDevices() }.getOrDefault(emptyList()).firstOrNull { it.address.equals(savedAddress, ignoreCase = true) }
    if (device == null) {
        // A missing or blank address means nothing was ever chosen; a saved address with no paired
        // match means the device was unpaired.
        setWarning(warning, if (savedAddress.isNullOrBlank()) "No label printer is configured. Open Menu > Printer settings to select one."
                            else "The saved label printer is no longer paired. Open Menu > Printer settings to reconnect.")
        return
    }
    printOnDestination(scope, printing, reconciliationNeeded, message, warning, receipt, repository, printDestinations, builtInPrinter, printer, pendingItem, detail, sentCount, device)
}
@Composable
private fun ColumnScope.fastReceivingConfirmationCard(
    receipt: FastReceipt,
    detail: MutableState<ShipmentDetail>,
    sentCount: MutableIntState
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally){
        // The package count comes from the current shipment detail, while the label count only
        // covers this session, so the two can differ.
        Text("${currentDetail(detail).items.size} package(s) in shipment", color = ambBlack, fontWeight = FontWeight.ExtraBold); Text("${sentCountValue(sentCount)} label(s) sent in this session", color = ambBlack, fontSize = 12.sp)
        // When cbmPerPackage is null, the CBM suffix is left out entirely.
        Text("${receipt.description}${receipt.cbmPerPackage?.let { " · $it CBM/parcel" }.orEmpty()}", color = ambMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
@Composable
private fun RowScope.fastReceivingPrintButtonContent(printing: MutableState<Boolean>) {
    // One printing flag drives both the spinner and the button text, so they switch together.
    if (isPrinting(printing)) {
        CircularProgressIndicator(Modifier.size(19.dp), color = ambBlack, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Print, contentDescription = null)
    }
    Spacer(Modifier.width(8.dp))
    Text(
        text = if (isPrinting(printing)) "CREATING / PRINTING..." else "PRINT LABEL",
        fontSize = 17.sp,
        fontWeight = FontWeight.Black
    )
}

private fun launchFastReceive(
    scope: CoroutineScope,
    repository: AmbCargoRepository,
    receipt: FastReceipt,
    detail: MutableState<ShipmentDetail>,
    pendingItem: MutableState<ShipmentItem?>,
    reconciliationNeeded: MutableState<Boolean>,
    warning: MutableState<String>
) {
    // The job runs in the caller's scope and is cancelled when that scope is cancelled.
    scope.launch { fastReceivingConfirmationJob(repository, receipt, detail, pendingItem, reconciliationNeeded, warning); }
}

private fun showBonOpen(showBon: MutableState<Boolean>) = setShowBon(showBon, true)
private fun showBonClose(showBon: MutableState<Boolean>) = setShowBon(showBon, false)

private fun startPrintClick(
    printDestinations: PrinterDestinations,
    printer: BluetoothLabelPrinter,
    printing: MutableState<Boolean>,
    reconciliationNeeded: MutableState<Boolean>,
    warning: MutableState<String>,
    scope: CoroutineScope,
    message: MutableState<String>,
    receipt: FastReceipt,
    repository: AmbCargoRepository,
    builtInPrinter: SunmiBuiltInPrinter,
    pendingItem: MutableState<ShipmentItem?>,
    detail: MutableState<ShipmentDetail>,
    sentCount: MutableIntState
) = startFastPrint(printDestinations, printer, printing, reconciliationNeeded, warning, scope, message, receipt, repository, builtInPrinter, pendingItem, detail, sentCount)

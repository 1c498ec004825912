/*
 * Renders one shipment item as a compact row: a leading photo thumbnail, a text column with code,
 * description and a type-specific detail line, a status chip, and a print button shown only when
 * the session holds the labels.print permission. The class talks to the enclosing screen through
 * the MutableState holders it is given. A photo tap writes the preview item. The print button
 * reads the shared busy item id to disable itself and to pick between a spinner and the print
 * icon.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.print.BluetoothLabelPrinter
import com.ixvolix.cargo.print.SunmiBuiltInPrinter
import com.ixvolix.cargo.ui.components.RecordPhotoLeading
import com.ixvolix.cargo.ui.components.StatusChip
import kotlinx.coroutines.CoroutineScope

/**
 * The label strings arrive as plain values rather than being resolved here, so that they can be
 * passed on inside the click lambda, where no composable calls are allowed.
 */
internal class CompactCardContent(
    private val item: ShipmentItem,
    private val session: SessionStore,
    private val photoPreviewItemState: MutableState<ShipmentItem?>,
    private val detailState: MutableState<ShipmentDetail?>,
    private val scope: CoroutineScope,
    private val labelDestination: PrinterDestinations,
    private val builtInLabelPrinter: SunmiBuiltInPrinter,
    private val context: Context,
    private val labelPrinter: BluetoothLabelPrinter,
    private val printingLabelOnTemplate: String,
    private val chooseLabelPrinterText: String,
    private val btPermissionRequiredText: String,
    private val btTurnedOffText: String,
    private val defaultItemDescription: String,
    private val vehicleLabel: String,
    private val printerBusyItemIdState: MutableState<Int?>,
    private val printerReconnectReasonState: MutableState<String?>,
    private val printItemState: MutableState<ShipmentItem?>,
) {
    /**
     * This is a RowScope extension because the text column uses weight(1f) to take the space left
     * between the photo and the trailing chip and button.
     */
    @Composable
    fun RowScope.Content() {
            // This picks the first non-blank URL, or null when every entry is blank or the list is
            // empty.
            val photo = item.photos.firstOrNull { it.isNotBlank() }
            // A tap only stores this item in the shared preview state, and the screen holding that
            // state reacts to it.
            RecordPhotoLeading(
                photoUrl = photo,
                session = session,
                size = 58.dp,
                fallbackTint = Color(0xFFEA580C),
                onClick = { photoPreviewItemState.value = item },
            )
            Spacer(Modifier.width(7.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.itemCode, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text(item.description.ifBlank { defaultItemDescription }, maxLines = 1)
                // Examples: a car with carYear 2015, carMake "Toyota" and a blank colour shows
                // "2015 · Toyota", and if all three parts are missing it shows vehicleLabel. A
                // cement_tile with weightTonnes 1.5 and cbm 0 shows "1.500 t". Any other type
                // shows its dimensions and CBM.
                val details = when (item.itemType) {
                    "car" -> listOfNotNull(
                        item.carYear.takeIf { it > 0 }?.toString(),
                        item.carMake.takeIf { it.isNotBlank() },
                        item.carColor.takeIf { it.isNotBlank() },
                    ).joinToString(" · ").ifBlank { vehicleLabel }
                    "cement_tile" -> "${"%.3f".format(item.weightTonnes)} t" +
                        (if (item.cbm > 0.0) " · ${"%.2f".format(item.cbm)} CBM" else "")
                    else -> "${item.lengthCm} × ${item.widthCm} × ${item.heightCm} cm · ${"%.2f".format(item.cbm)} CBM"
                }
                Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            StatusChip(item.status)
            if (session.can("labels.print")) {
                Spacer(Modifier.width(4.dp))
                // The click hands the whole printer context and this item to requestLabelPrint.
                // The button is enabled only while no item is busy, which blocks overlapping print
                // requests from any card.
                IconButton(
                    onClick = {
                        requestLabelPrint(scope, printerBusyItemIdState, detailState, labelDestination, builtInLabelPrinter, context, labelPrinter, printingLabelOnTemplate, chooseLabelPrinterText, btPermissionRequiredText, btTurnedOffText, printerReconnectReasonState, printItemState, item)
                    },
                    enabled = printerBusyItemIdState.value == null,
                ) {
                    // The spinner appears only on the card whose id matches the busy id. Other
                    // cards keep their icon but are disabled.
                    if (printerBusyItemIdState.value == item.id) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Print, contentDescription = stringResource(R.string.print_label), tint = Color(0xFF2563EB))
                    }
                }
            }
    }
}

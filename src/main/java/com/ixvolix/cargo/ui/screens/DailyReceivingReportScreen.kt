/*
 * Shows one day's receiving report: a date field, four summary cards, a tappable list of
 * shipments, and an edit dialog for the selected shipment. The dialog offers review, label, photo,
 * save and close-the-day actions. The typed date and the loaded date are kept apart, so a fetch
 * starts only when refresh copies the text into date or when reload is bumped. Every repository
 * action runs through act, which marks the screen busy, shows the returned text and then bumps
 * reload, so the list and the open dialog are refetched after each action, whether it succeeded or
 * failed. The selected row lives in a MutableState shared with every list row, which sets it on
 * click; the dialog is shown while it is non-null.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.DailyReceivingRow
import com.ixvolix.cargo.core.DailyReceivingSnapshot
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.components.LoadingBlock
import com.ixvolix.cargo.ui.components.SmallField
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbGreen
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbNavySoft
import com.ixvolix.cargo.ui.theme.AmbOrange
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbYellowSoft
import com.ixvolix.cargo.util.ambImageRequest
import com.ixvolix.cargo.util.copyUriToCache
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * session is only passed on to image requests for thumbnails, and repository serves the report
 * load and every action.
 */
@Composable
fun DailyReceivingReportScreen(session: SessionStore, repository: AmbCargoRepository, navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at today's date on the device clock, formatted yyyy-MM-dd with Locale.US so the
    // pattern's output does not depend on the device locale.
    var dateInput by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) }
    // The date actually loaded; it changes only when refresh is pressed, so typing in the field
    // does not refetch on each keystroke.
    var date by remember { mutableStateOf(dateInput) }
    // Counter bumped to force a refetch of the same date; only the change matters, not its value.
    var reload by remember { mutableIntStateOf(0) }
    var snapshot by remember { mutableStateOf<DailyReceivingSnapshot?>(null) }
    var loading by remember { mutableStateOf(false) }
    // busy covers actions started by act and disables their buttons, while loading covers only the
    // report fetch and disables refresh.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    // Item the next picked photo belongs to; the picker callback receives only a uri, so this must
    // be set before the picker is launched.
    var photoItemId by remember { mutableIntStateOf(0) }
    // Kept as a MutableState object rather than a delegated var so the same holder can be handed
    // to each list row, which writes to it on click.
    val selected = remember { mutableStateOf<DailyReceivingRow?>(null) }
    // No refreshKey reaches this route, so the screen reloads itself on date, refresh and after each action.
    LaunchedEffect(date, reload) {
        loading = true
        val result = repository.dailyReceivingReport(date)
        if (result.isSuccess) {
            snapshot = result.value
            // Re-points the open dialog at the fresh copy of the same shipment, matched by
            // shipmentId; if that shipment is missing from the new result, the selection becomes
            // null and the dialog closes.
            selected.value = selected.value?.let { old -> result.value?.rows?.firstOrNull { it.shipmentId == old.shipmentId } }
        } else message = result.error
        loading = false
    }
    // Runs one repository action: busy is set while it runs, its returned string (success text or
    // error) becomes the message, then reload++ refetches the report even when the action failed.
    fun act(block: suspend () -> String?) {
        scope.launch {
            busy = true
            message = block()
            busy = false
            reload++
        }
    }
    // A null uri means the picker was cancelled and nothing is uploaded; the row is read when the
    // callback fires, and photoItemId still holds the item chosen before launch.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val row = selected.value
        if (uri != null && row != null) act {
            // The picked content is copied to a cache File on the IO dispatcher before the upload
            // call, keeping that copy off the main thread.
            val result = repository.uploadDailyReceivingPhoto(row, photoItemId, withContext(Dispatchers.IO) { copyDailyReceivingPhoto(context, uri) })
            if (result.isSuccess) context.getString(R.string.success) else result.error
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) }
            Column(Modifier.weight(1f)) {
                Text("Rapport · Daily receiving", color = AmbBlack, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.daily_activity), color = AmbMuted, fontSize = 12.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmallField(dateInput, { dateInput = it.trim() }, stringResource(R.string.date), Modifier.weight(1f))
            // Also bumping reload makes refresh refetch even when the date text is unchanged,
            // since date alone would not retrigger the effect.
            IconButton(onClick = { date = dateInput; reload++ }, enabled = !loading) { Icon(Icons.Default.Refresh, "Refresh") }
        }
        // The loading block shows only before the first snapshot arrives; later reloads keep the
        // old report visible until the new one replaces it.
        if (loading && snapshot == null) LoadingBlock()
        message?.let { Text(it, color = AmbNavy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        snapshot?.let { snap ->
            val metrics = listOf(
                DailyMetric(stringResource(R.string.total), "${snap.total}", Icons.Default.Inventory2, AmbNavy, AmbNavySoft),
                DailyMetric("Reviewed", "${snap.reviewed}/${snap.total}", Icons.Default.CheckCircle, AmbGreen, Color(0xFFE3F6E9)),
                DailyMetric("Late", "${snap.lateCount}", Icons.Default.Schedule, AmbOrange, Color(0xFFFFEDD5)),
                DailyMetric("Day", if (snap.closed) "Closed" else "Open", Icons.Default.Lock, AmbBlack, AmbYellowSoft),
            )
            // Each card takes weight 1f, so the four cards share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                metrics.forEach { metric ->
                    Surface(Modifier.weight(1f), shape = RoundedCornerShape(13.dp), color = metric.background) {
                        Column(Modifier.padding(8.dp)) {
                            Icon(metric.icon, null, tint = metric.accent, modifier = Modifier.size(17.dp))
                            Text(metric.value, color = metric.accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text(metric.label, color = AmbMuted, fontSize = 10.sp)
                        }
                    }
                }
            }
            // An empty day shows the no-records text and, by the check below, no close button.
            if (snap.rows.isEmpty()) Text(stringResource(R.string.no_records), color = AmbMuted)
            snap.rows.forEachIndexed { index, row -> DailyReceivingRowItem(row, selected, index, context, session) }
            // Closing is offered only for an open day that has rows, and the button only opens the
            // confirmation dialog.
            if (!snap.closed && snap.rows.isNotEmpty()) {
                Button(onClick = { confirmClose = true }, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack)) {
                    Text("Close the day", fontWeight = FontWeight.ExtraBold)
                }
            }
            if (confirmClose) {
                // The prompt names the snapshot's total and its date, falling back to the loaded
                // date when the snapshot's date is blank.
                AlertDialog(
                    onDismissRequest = { confirmClose = false },
                    title = { Text("Close the day") },
                    text = { Text("Hand off ${snap.total} shipments of ${snap.date.ifBlank { date }}?") },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmClose = false
                            act {
                                // The snapshot's total is sent as the count to hand off, and the
                                // success text shows whatever value the repository returns.
                                val result = repository.closeDailyReceiving(snap.date.ifBlank { date }, snap.total)
                                if (result.isSuccess) "Day closed · ${result.value} handed off" else result.error
                            }
                        }) { Text("Confirm") }
                    },
                    dismissButton = { TextButton(onClick = { confirmClose = false }) { Text(stringResource(R.string.cancel)) } },
                )
            }
        }
    }
    // The edit dialog sits outside the scrolling column and is shown whenever a row is selected.
    selected.value?.let { row ->
        val keys = listOf("goods_name", "classification", "express_no", "quantity_override", "cbm", "weight_kg", "warehouse_fee", "shipping_mark", "container_number", "loading_date", "notes")
        // keys and labels are parallel lists of eleven entries, and fields below holds values in
        // the same order; an entry added to one must go at the same position in the others, or
        // index i pairs the wrong key, label and value.
        val labels = listOf("Goods", "Classification", "Express no.", "Quantity override", "CBM", "Weight (kg)", "Warehouse fee", "Shipping mark", "Container number", "Loading date", stringResource(R.string.notes))
        // Keyed by shipmentId, so typed values survive the refetch after each action while the
        // dialog stays open, and reset when a different shipment is selected. Null numbers start
        // as empty text.
        val fields = remember(row.shipmentId) {
            mutableStateListOf(
                row.goodsName, row.classification, row.expressNo, row.quantityOverride?.toString().orEmpty(), row.cbm?.toString().orEmpty(),
                row.weightKg?.toString().orEmpty(), row.warehouseFee?.toString().orEmpty(), row.shippingMark, row.containerNumber, row.loadingDate, row.notes,
            )
        }
        // Dismissing clears the selection, which removes this block and drops any unsaved field
        // values.
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text("${row.receiptNo} · ${row.customerName}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each field writes its edits back into its own slot of fields, by the same
                    // index used for its key and label.
                    keys.indices.forEach { i -> SmallField(fields[i], { fields[i] = it }, labels[i], Modifier.fillMaxWidth()) }
                    Text(stringResource(R.string.photos), fontWeight = FontWeight.Bold)
                    row.items.forEach { item ->
                        Text("${item.itemCode} · ${item.description}", fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Each existing photo gets a thumbnail and a remove button that
                            // targets it by item id and photo id.
                            item.photoRecords.forEach { photo ->
                                Image(rememberAsyncImagePainter(ambImageRequest(context, photo.url, session, thumbnail = true)), "Item photo", Modifier.size(40.dp), contentScale = ContentScale.Crop)
                                // Removal goes through act, so the photo list here is redrawn from
                                // the refetched row afterwards.
                                IconButton(onClick = { act { repository.removeDailyReceivingPhoto(row, item.id, photo.id).let { if (it.isSuccess) context.getString(R.string.success) else it.error } } }, enabled = !busy) {
                                    Icon(Icons.Default.Close, "Remove photo")
                                }
                            }
                            // photoItemId is set before launch because the picker callback reads
                            // it to know which item receives the photo.
                            IconButton(onClick = { photoItemId = item.id; photoPicker.launch("image/*") }, enabled = !busy) { Icon(Icons.Default.AddAPhoto, "Add photo") }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Disabled once the row is reviewed; after the refetch the dialog holds
                        // the fresh row, so the button reflects the new state.
                        OutlinedButton(onClick = { act { repository.reviewDailyReceiving(row).let { if (it.isSuccess) context.getString(R.string.success) else it.error } } }, enabled = !busy && !row.reviewed) { Text("Mark reviewed") }
                        // A new random UUID is generated on every press, so no two label requests
                        // carry the same value.
                        OutlinedButton(onClick = { act { repository.addDailyPackageLabel(row, UUID.randomUUID().toString()).let { if (it.isSuccess) "Label ${it.value} added" else it.error } } }, enabled = !busy) { Text("Add label") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val body = JSONObject()
                    keys.forEachIndexed { i, key ->
                        val value = fields[i].trim()
                        // Values are trimmed first. quantity_override must parse as a whole
                        // number, and cbm, weight_kg and warehouse_fee as decimals; otherwise JSON
                        // null is sent, so blank or bad input clears the value. For example, 2.5
                        // for quantity_override or 1,5 for cbm becomes null. Every other key is
                        // sent as its trimmed string, including empty strings. Saving leaves the
                        // dialog open.
                        when (key) {
                            "quantity_override" -> body.put(key, value.toIntOrNull() ?: JSONObject.NULL)
                            "cbm", "weight_kg", "warehouse_fee" -> body.put(key, value.toDoubleOrNull() ?: JSONObject.NULL)
                            else -> body.put(key, value)
                        }
                    }
                    act { repository.saveDailyReceiving(row, body).let { if (it.isSuccess) context.getString(R.string.success) else it.error } }
                }, enabled = !busy) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { selected.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
}

/** The row's own photo, else its first package photo, as a Coil request; null when it has none. */
private fun SessionStore.getDailyReceivingPhoto(context: Context, row: DailyReceivingRow): Any? =
    (row.photoUrl.ifBlank { row.items.firstNotNullOfOrNull { it.photoUrls.firstOrNull() }.orEmpty() })
        .takeIf { it.isNotBlank() }
        ?.let { ambImageRequest(context, it, this, thumbnail = true) }

/**
 * Draws one tappable line of the list: 1-based position, thumbnail, customer, receipt, quantity,
 * CBM and reviewed state.
 */
@Composable
private fun DailyReceivingRowItem(
    row: DailyReceivingRow,
    selected: MutableState<DailyReceivingRow?>,
    index: Int,
    context: Context,
    session: SessionStore
) {
    // Click selects this row.
    val onClick = remember(row) { { selected.value = row } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row index
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            // index is zero-based, so the first row shows 1.
            Text("${index + 1}", color = AmbNavy, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(5.dp))
        // Thumbnail
        Surface(modifier = Modifier.size(51.dp), shape = RoundedCornerShape(9.dp), color = Color(0xFFF1F4F5)) {
            // Null when neither the row nor any of its items has a photo URL, which selects the
            // placeholder icon below.
            val photoPath = session.getDailyReceivingPhoto(context, row)
            if (photoPath != null) {
                Image(
                    painter = rememberAsyncImagePainter(photoPath),
                    contentDescription = "Item photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.ImageNotSupported, contentDescription = "No photo", tint = Color.Gray)
                }
            }
        }
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.customerName,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // CBM is shown with three decimals in US locale, e.g. 1.5 becomes 1.500 CBM and 0.1234
            // becomes 0.123 CBM; a null CBM shows CBM — instead.
            Text(
                "${row.receiptNo} · ${row.quantity} pcs · ${row.cbm?.let { "%.3f CBM".format(Locale.US, it) } ?: "CBM —"}",
                color = Color.Gray,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        // Green check for reviewed rows, grey empty circle otherwise, with a matching description
        // for accessibility.
        Icon(
            imageVector = if (row.reviewed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = if (row.reviewed) "Reviewed" else "Not reviewed",
            tint = if (row.reviewed) AmbGreen else Color.LightGray
        )
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.Gray)
    }
}

/**
 * Content of one summary card: the value and icon are tinted with accent above the muted label, on
 * a card filled with background.
 */
private data class DailyMetric(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val accent: Color,
    val background: Color
)

// Helper to copy image to cache
private fun copyDailyReceivingPhoto(context: Context, uri: Uri): File {
	/**
	 * Returns the File that copyUriToCache gives for the picked uri, passing the fixed string
	 * daily_receiving_photo; the picker callback uploads this File.
	 */
	return copyUriToCache(context, uri, "daily_receiving_photo")
}

package com.ixvolix.cargo.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.SessionStore
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quick-receiving form shown as a full-screen dialog. While the camera is open, the camera screen
 * takes its place. Submitting queues the receiving locally through the repository and hands it to
 * onQueued.
 */
@Composable
private fun FastReceivingForm(
    repository: AmbCargoRepository,
    session: SessionStore,
    initialCustomers: List<Customer>,
    onDismiss: () -> Unit,
    onQueued: (QueuedReceiving) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var customerName by remember { mutableStateOf("") }
    // Bumped to ask the name field to move its cursor to the end.
    var collapseNameSelection by remember { mutableIntStateOf(0) }
    var phone by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var cbm by remember { mutableStateOf("") }
    val pictures = remember { mutableStateListOf<File>() }
    // True while photos picked from the gallery are being copied in; locks the form meanwhile.
    var importingPhotos by remember { mutableStateOf(false) }
    // Customer picked from the suggestions, if any.
    var selectedCustomer by remember { mutableStateOf<Customer?>(null) }
    // Known customers; the searches below merge into this list rather than replace it.
    var dedupSuggestions by remember { mutableStateOf(initialCustomers) }
    var showSuggestions by remember { mutableStateOf(false) }
    // Emptied once a customer is picked, so the same-name warning and the submit block both lift.
    // Otherwise it lists the known customers whose names match the typed text.
    val exactMatches = remember(customerName, dedupSuggestions, selectedCustomer) {
        if (selectedCustomer != null) emptyList() else matchingCustomers(customerName, dedupSuggestions)
    }
    // The incoming list goes first and distinctBy keeps the first entry per id, so a fresh copy of
    // a customer replaces the older one.
    LaunchedEffect(initialCustomers) { dedupSuggestions = (initialCustomers + dedupSuggestions).distinctBy { c -> c.id } }
    var allowSameNameCreate by remember { mutableStateOf(false) }
    var categoryId by remember { mutableIntStateOf(0) }
    var selectedItemType by remember { mutableStateOf("general") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var cameraOpen by remember { mutableStateOf(false) }
    // The camera opens only after permission is granted. A refusal leaves the form in place and
    // shows the error.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean -> if (granted) cameraOpen = true else error = "Permission camera refusee." }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        importingPhotos = true
        scope.launch {
            val imported = withContext(Dispatchers.IO) {
                // Copies run off the main thread, and an image that fails to copy is dropped here
                // rather than aborting the batch.
                uris.mapNotNull { uri -> PhotoFiles.importFromGallery(context, uri) }
            }
            // With 3 images picked and 2 copied, the error is shown but the 2 are still added.
            if (imported.size < uris.size) error = "Impossible d'importer une image."
            for (file in imported) {
                // The limit is rechecked per file, so a batch that overflows it stops early and
                // the remaining copies are not added to the list.
                if (!TruckPhotoRules.canAccept(pictures.size)) break
                PhotoFiles.applyTimestamp(file)
                pictures.add(file)
            }
            importingPhotos = false
        }
    }
    // Debounced search on the typed name; the results are merged into the known customers.
    LaunchedEffect(customerName, selectedCustomer?.id) {
        // No search once a customer is picked or while the name is blank.
        if (selectedCustomer != null || customerName.trim().isEmpty()) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay, so a query runs only
        // after an 85 ms pause in typing.
        delay(85)
        val result = repository.customers(customerName.trim())
        if (result.isSuccess) {
            // A failed search leaves the list as it was. New results go first so they replace
            // older entries with the same id.
            dedupSuggestions = ((result.value ?: emptyList()) + dedupSuggestions).distinctBy { it.id }
        }
    }
    LaunchedEffect(Unit) {
        // Falls back to 0 when the request fails or returns no categories.
        categoryId = repository.categories("fr").value?.firstOrNull()?.id ?: 0
    }
    // A comma is taken as the decimal separator: "1,5" parses to 1.5.
    val parsedCbm = cbm.trim().replace(',', '.').toDoubleOrNull()
    // Blank only clears the field error; submit still requires parsedCbm. "1e400" parses to
    // Infinity and fails the MAX_VALUE bound. "NaN" fails the > 0.0 test.
    val cbmValid = cbm.isBlank() || (parsedCbm != null && parsedCbm > 0.0 && abs(parsedCbm) <= Double.MAX_VALUE)
    val fieldsLocked = working || importingPhotos

    // The pictures list is shared with the camera screen, so captures and deletions there show in
    // the form after going back.
    if (cameraOpen) {
        ReceivingCameraXScreen(
            pictures = pictures,
            minPhotos = 2, busy = importingPhotos, error = error,
            onPhotoCaptured = { pictures.add(it) },
            onRequestGallery = { gallery.launch("image/*") },
            onDeletePhoto = { it.delete(); pictures.remove(it) },
            onBack = { cameraOpen = false },
            onError = { error = it }
        )
        // Returning here keeps the dialog out of composition while the camera is shown.
        return
    }

    // Back and outside taps are ignored while a submit is running, so the form stays until the
    // queue result arrives.
    Dialog(onDismissRequest = { if (!working) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AmbGray) {
            Column(Modifier.fillMaxSize().background(AmbGray)) {
                Surface(color = AmbGreen, contentColor = Color.White) { Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) { Text("Reception rapide", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold); IconButton(onClick = onDismiss, enabled = !working) { Icon(Icons.Default.Close, "Fermer") } } }
                // imePadding keeps the lower fields reachable above the soft keyboard.
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp).imePadding()) {
                    Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(26.dp), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                                            RateLimitedOutlinedField(value = customerName, onValueChange = {
                                                customerName = it
                                                // Editing the name at all counts as moving on from any
                                                // previously-picked customer — re-check against the full
                                                // list rather than trusting the old selection still holds.
                                                selectedCustomer = null
                                                showSuggestions = false
                                            }, label = { Text("Nom client") }, isError = customerName.isNotBlank() && exactMatches.isNotEmpty(), singleLine = true, enabled = !fieldsLocked, modifier = Modifier.fillMaxWidth())
                            }
                            // Toggling the list resets the new-customer override, so it must be
                            // confirmed again.
                            TextButton(onClick = { showSuggestions = !showSuggestions; allowSameNameCreate = false }, enabled = exactMatches.isNotEmpty() && !fieldsLocked, modifier = Modifier.fillMaxWidth()) { Text(if (showSuggestions) "Masquer clients existants" else "Choisir client existant", textAlign = TextAlign.Center) }
                            OutlinedTextField(value = phone, onValueChange = {
                                phone = it
                                // Editing the phone drops any picked customer, like editing the name does.
                                selectedCustomer = null
                            }, label = { Text("Telephone client") }, singleLine = true, enabled = !fieldsLocked, modifier = Modifier.fillMaxWidth())
                            // Collapsible list of matching customers.
                            if (showSuggestions) {
                                // The height cap bounds the LazyColumn inside the vertically
                                // scrolling column. Compose rejects a lazy list measured with
                                // unbounded height.
                                Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                                                // Only the first 8 matches are listed. Picking one
                                                // sets the name and phone directly, not through the
                                                // fields' change handlers, so the selection is not
                                                // cleared.
                                                LazyColumn(Modifier.fillMaxWidth().background(Color.White)) { items(exactMatches.take(8)) { customer -> Row(Modifier.fillMaxWidth().clickable { selectedCustomer = customer; customerName = customer.name; phone = customer.telephone; showSuggestions = false }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(customer.name, fontWeight = FontWeight.SemiBold); Text(customer.telephone.ifBlank { "Sans telephone" }, color = AmbTextMuted.copy(.72f), style = MaterialTheme.typography.bodySmall) }; if (selectedCustomer?.id == customer.id) Icon(Icons.Default.Check, null, tint = AmbGreen) } } }
                                }
                                // This is the only place the override is set. With 1 to 8 matches,
                                // submit stays disabled until a customer is picked.
                                if (exactMatches.size > 8) { Column(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Plusieurs clients ont ce meme nom.", color = AmbGray.copy(.68f), style = MaterialTheme.typography.bodySmall); Button(onClick = { allowSameNameCreate = true; showSuggestions = false }, enabled = !fieldsLocked, colors = ButtonDefaults.buttonColors(AmbGreen), modifier = Modifier.fillMaxWidth()) { Text("Continuer avec un nouveau client", fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) } } }
                            }
                            OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Description") }, enabled = !fieldsLocked, minLines = 3, maxLines = 5, modifier = Modifier.fillMaxWidth())
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(value = cbm, onValueChange = { cbm = it }, label = { Text("CBM") }, enabled = !fieldsLocked, isError = !cbmValid, singleLine = true, modifier = Modifier.weight(1f))
                                Text("m³", Modifier.padding(horizontal = 10.dp), color = AmbTextMuted.copy(alpha = if (fieldsLocked) .5f else 1f))
                            }
                            // A receiving has exactly one type.
                            Text("Type", color = AmbGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                // The chips act as a single choice: deselecting either one falls
                                // back to ItemType.Colis.
                                FilterChip(selected = selectedItemType == ItemType.AutoMoto, onClick = { selectedItemType = if (selectedItemType == ItemType.AutoMoto) ItemType.Colis else ItemType.AutoMoto }, enabled = !fieldsLocked, label = { Text("Moto/Quads") }, modifier = Modifier.padding(end = 6.dp), colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AmbGreen, selectedLabelColor = Color.White))
                                FilterChip(selected = selectedItemType == ItemType.Auto, onClick = { selectedItemType = if (selectedItemType == ItemType.Auto) ItemType.Colis else ItemType.Auto }, enabled = !fieldsLocked, label = { Text("Autos") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AmbGreen, selectedLabelColor = Color.White))
                            }
                            Text("Photo obligatoire : de 1 a 4 existantes ou nouvelles", color = AmbGreen, style = MaterialTheme.typography.bodySmall)
                            // The photo limit is checked before asking for camera permission.
                            PhotoStrip(pictures, enabled = !fieldsLocked, importing = importingPhotos, onAdd = { if (!TruckPhotoRules.canAccept(pictures.size)) error = TruckPhotoRules.MaxReachedLabel else permission.launch(Manifest.permission.CAMERA) }, onDelete = { it.delete(); pictures.remove(it) })
                            if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
                            // Submit needs a name, an accepted photo count, a parsed positive CBM,
                            // and either no same-name match or the explicit override.
                            Button(enabled = !fieldsLocked && customerName.isNotBlank() && TruckPhotoRules.canSubmitFastReceiving(pictures.size) && parsedCbm != null && cbmValid && (exactMatches.isEmpty() || allowSameNameCreate), onClick = {
                                working = true; error = null
                                scope.launch(Dispatchers.IO) {
                                    // Photo paths are captured now, and the same list is passed to
                                    // the enqueue call.
                                    val receiving = QueuedReceiving.queued(
                                        customerName.trim(),
                                        phone.trim(),
                                        itemCategoryId = categoryId,
                                        description = description.trim().ifBlank { null },
                                        cbm = parsedCbm,
                                        itemType = selectedItemType,
                                        photoFiles = pictures.map { it.absolutePath }
                                    )
                                    // The language is read once from the session's current value.
                                    val ok = repository.enqueueFastReceiving(receiving, pictures, session.language.first())
                                    // State is updated and the callback run on the main thread. On
                                    // failure, working is cleared so the user can retry.
                                    withContext(Dispatchers.Main) { working = false; if (ok) onQueued(receiving) else error = "Stockage local impossible." }
                                }
                            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(AmbGreen)) { if (working) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Ajouter a la poche de reception", textAlign = TextAlign.Center) }
                        }
                    }
                }
            }
        }
    }
}

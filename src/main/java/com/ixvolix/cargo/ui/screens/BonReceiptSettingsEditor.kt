/*
 * Builds an editor screen for receipt settings: a local form copy, three tabs of text fields, and
 * buttons that refresh, upload a logo or save. Each button starts a coroutine in one of the
 * suspend helpers. Each helper sets the busy flag, calls the repository, posts a message, and on
 * success clears the dirty flag and replaces the form with the returned settings. The dirty flag
 * and the busy flag together decide which buttons are enabled and whether settings from the store
 * may overwrite the form.
 */
package com.ixvolix.cargo.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.BonReceiptSettings
import com.ixvolix.cargo.core.BonReceiptSettingsStore
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.launch

@Composable
fun BonReceiptSettingsEditor(session: SessionStore, repository: AmbCargoRepository) {
    val settings by BonReceiptSettingsStore.settings.collectAsState()
    // The form starts from the stored settings once; remember keeps the same state across
    // recompositions, so later store changes reach it only through the effect below.
    val form = remember { mutableStateOf(BonReceiptSettingsStore.current(session.appContext)) }
    val dirty = remember { mutableStateOf(false) }
    // Set by each helper for the length of its repository call; it disables all three buttons, so
    // only one action runs at a time.
    val busy = remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Index of the selected tab, 0 to 2, which picks the field group shown below.
    val tab = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Take over remote settings only while there are no local edits.
    LaunchedEffect(settings) { if (!dirty.value) form.value = settings }
    // A null uri, as when the picker is closed without a choice, starts no upload.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadLogo(session, repository, uri, busy, { message = it }, dirty, form) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        Text(session.text(R.string.bon_edit_header), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF063959))
        Text(session.text(R.string.bon_edit_help), fontSize = 10.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Refresh stays enabled while there are edits; on success it clears the dirty flag and
            // replaces the form, so unsaved edits are dropped.
            OutlinedButton({ scope.launch { refreshSettings(repository, session, busy, dirty, form, { message = it }) } }, Modifier.weight(1f), enabled = !busy.value) { Text(session.text(R.string.bon_edit_refresh), fontSize = 11.sp) }
            // Disabled while dirty because uploadLogo replaces the whole form with the upload
            // result, which would overwrite unsaved edits.
            OutlinedButton({ logoPicker.launch("image/*") }, Modifier.weight(1f), enabled = !busy.value && !dirty.value) { Text(session.text(R.string.bon_edit_upload_logo), fontSize = 11.sp) }
        }
        TabRow(tab.intValue) {
            Tab(tab.intValue == 0, { tab.intValue = 0 }, text = { Text(session.text(R.string.bon_edit_contact_tab), fontSize = 10.sp) })
            Tab(tab.intValue == 1, { tab.intValue = 1 }, text = { Text(session.text(R.string.bon_edit_qr_tab), fontSize = 10.sp) })
            Tab(tab.intValue == 2, { tab.intValue = 2 }, text = { Text(session.text(R.string.bon_edit_legal_tab), fontSize = 10.sp) })
        }
        // Only 0, 1 and 2 are handled; any other index shows no fields.
        when (tab.intValue) {
            0 -> {
                // Each field's callback replaces the form with a copy that has one property
                // changed; Field marks the form dirty before calling it.
                Field(dirty, session.text(R.string.bon_edit_business), form.value.company_name) { form.value = form.value.copy(company_name = it) }
                Field(dirty, session.text(R.string.bon_edit_service1), form.value.service_line_1) { form.value = form.value.copy(service_line_1 = it) }
                Field(dirty, session.text(R.string.bon_edit_service2), form.value.service_line_2) { form.value = form.value.copy(service_line_2 = it) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) { Field(dirty, session.text(R.string.bon_edit_phone1), form.value.phone_1) { form.value = form.value.copy(phone_1 = it) } }
                    Box(Modifier.weight(1f)) { Field(dirty, session.text(R.string.bon_edit_phone2), form.value.phone_2) { form.value = form.value.copy(phone_2 = it) } }
                }
                Field(dirty, session.text(R.string.bon_edit_address_cn), form.value.address_cn) { form.value = form.value.copy(address_cn = it) }
                Field(dirty, session.text(R.string.bon_edit_address1), form.value.address_line_1) { form.value = form.value.copy(address_line_1 = it) }
                Field(dirty, session.text(R.string.bon_edit_address2), form.value.address_line_2) { form.value = form.value.copy(address_line_2 = it) }
                Field(dirty, session.text(R.string.bon_edit_french), form.value.french_service) { form.value = form.value.copy(french_service = it) }
                Text(session.text(R.string.bon_edit_logo_note), fontSize = 10.sp)
                Field(dirty, session.text(R.string.bon_edit_logo_url), form.value.logo_url) { form.value = form.value.copy(logo_url = it) }
            }
            1 -> {
                Field(dirty, session.text(R.string.bon_edit_wechat), form.value.wechat_url) { form.value = form.value.copy(wechat_url = it) }
                Field(dirty, session.text(R.string.bon_edit_whatsapp), form.value.whatsapp_url) { form.value = form.value.copy(whatsapp_url = it) }
            }
            2 -> {
                // A line count above 1 makes a multi-line field that starts at that many lines and
                // grows to at most 5.
                Field(dirty, session.text(R.string.bon_edit_note), form.value.receiving_note, 2) { form.value = form.value.copy(receiving_note = it) }
                Field(dirty, session.text(R.string.bon_edit_legal_cn), form.value.legal_cn, 3) { form.value = form.value.copy(legal_cn = it) }
                Field(dirty, session.text(R.string.bon_edit_legal_en), form.value.legal_en, 3) { form.value = form.value.copy(legal_en = it) }
            }
        }
        // The colour is picked from the message text: if it contains "failed" or "error" in any
        // case, as the fallback "Upload failed" does, it is red, otherwise dark blue.
        if (message.isNotBlank()) Text(message, fontSize = 11.sp, color = if (message.contains("failed", true) || message.contains("error", true)) Color.Red else Color(0xFF063959))
        // Save is enabled only when there are edits and no call is running.
        Button({ scope.launch { saveSettings(repository, session, busy, form, { message = it }, dirty) } }, Modifier.fillMaxWidth(), enabled = !busy.value && dirty.value, shape = RoundedCornerShape(12.dp)) {
            Text(if (busy.value) session.text(R.string.bon_edit_saving) else session.text(R.string.bon_edit_save))
        }
        Text(session.text(R.string.bon_edit_admin_note), fontSize = 10.sp)
    }
}

/**
 * Any keystroke sets the shared dirty flag, even if the edited text ends up the same as the stored
 * value.
 */
@Composable private fun Field(dirty: MutableState<Boolean>, label: String, value: String, lines: Int = 1, changed: (String) -> Unit) {
    OutlinedTextField(value, { dirty.value = true; changed(it) }, Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 12.sp), label = { Text(label, fontSize = 11.sp) }, singleLine = lines == 1, maxLines = if (lines == 1) 1 else 5, minLines = lines, shape = RoundedCornerShape(10.dp))
}

/**
 * Fetches settings through the repository. On success it drops local edits and takes the result,
 * keeping the current form if the result carries no value. On failure the form and dirty flag are
 * left unchanged and the error or a fallback text is shown.
 */
private suspend fun refreshSettings(
    repository: AmbCargoRepository,
    session: SessionStore,
    busy: MutableState<Boolean>,
    edited: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>,
    message: (String) -> Unit
) {
    busy.value = true
    val result = repository.syncBonReceiptSettings(true)
    if (result.isSuccess) {
        edited.value = false
        // For example, a success result with a null value clears the dirty flag but leaves the
        // edited text in the fields.
        form.value = result.value ?: form.value
        message(session.text(R.string.bon_edit_updated))
    } else {
        message(result.error ?: "Unable to refresh")
    }
    // Reached after either branch, so the buttons become usable again once the call returns.
    busy.value = false
}

/**
 * Sends the current form to the repository. The message is posted before the state is updated.
 * Only on success is the dirty flag cleared and the form replaced with the returned settings.
 */
private suspend fun saveSettings(
    repository: AmbCargoRepository,
    session: SessionStore,
    busy: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>,
    message: (String) -> Unit,
    edited: MutableState<Boolean>
) {
    busy.value = true
    val result = repository.saveBonReceiptSettings(form.value)
    message(if (result.isSuccess) session.text(R.string.bon_edit_saved) else result.error ?: "Unable to save")
    if (result.isSuccess) {
        edited.value = false
        // After this the store effect may again copy newer settings into the form, since the dirty
        // flag is false.
        form.value = result.value ?: form.value
    }
    busy.value = false
}

/**
 * Shows an uploading message first, then replaces it with the result text. Only on success are the
 * dirty flag cleared and the form replaced with the returned settings, which may hold a new logo
 * URL.
 */
private suspend fun uploadLogo(
    session: SessionStore,
    repository: AmbCargoRepository,
    uri: Uri,
    busy: MutableState<Boolean>,
    message: (String) -> Unit,
    edited: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>
) {
    busy.value = true
    message(session.text(R.string.bon_edit_uploading))
    val result = repository.uploadBonLogo(uri)
    message(if (result.isSuccess) session.text(R.string.bon_edit_logo_updated) else result.error ?: "Upload failed")
    if (result.isSuccess) {
        edited.value = false
        form.value = result.value ?: form.value
    }
    // Cleared after either outcome, which re-enables the buttons.
    busy.value = false
}

package com.ixvolix.cargo.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.ui.components.SignatureState
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun CompleteDeliveryDialog(
    session: SessionStore,
    repository: AmbCargoRepository,
    detail: ShipmentDetail,
    onDismiss: () -> Unit,
    onDelivered: () -> Unit,
    onError: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val shipment = detail.shipment
    // Keyed on detail, so the expected code set is rebuilt when another shipment is shown.
    // Duplicate codes in the list collapse into one entry.
    val expected = remember(detail) { detail.codes.toSet() }

    var receiver by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Meerdere codes — elke geldige code wordt toegevoegd aan de set.
    var scanned by remember { mutableStateOf<Set<String>>(emptySet()) }
    var scanner by remember { mutableStateOf(false) }
    var idType by remember { mutableStateOf("national_id") }
    var idNumber by remember { mutableStateOf("") }
    var idPhoto by remember { mutableStateOf<File?>(null) }
    var handPhoto by remember { mutableStateOf<File?>(null) }
    val signature = remember { SignatureState() }
    // De chauffeur kan de code-eis overrulen, maar alleen met een verplichte reden.
    var overrideMissing by remember { mutableStateOf(false) }
    var missingReason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var direct by remember { mutableStateOf(false) }

    val scanOrOverride =
        stringResource(R.string.delivery_complete_scan_or_override)
    val overrideReasonPrompt =
        stringResource(R.string.delivery_complete_override_reason_required)
    val deliveryRequiredFields =
        stringResource(R.string.delivery_complete_required_fields)
    val deliveryFailed =
        stringResource(R.string.delivery_complete_failed)
    val codeNotInShipmentTemplate =
        stringResource(R.string.delivery_complete_code_not_in_shipment)

    // Only codes that belong to this shipment are added. Rejected codes produce an error and leave
    // the scanned set unchanged.
    fun accept(codeRaw: String) {
        // Trimmed so stray whitespace from the scanner still matches an expected code.
        val code = codeRaw.trim()
        if (code !in expected) {
            // The template takes the code first and the shipment id second.
            onError(codeNotInShipmentTemplate.format(code, shipment.id))
            return
        }
        // Set addition makes repeat scans of the same code a no-op.
        scanned = scanned + code
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    // Verplichte velden gevuld?
                    if (receiver.isBlank() || idPhoto == null || handPhoto == null || signature.isEmpty()) {
                        onError(deliveryRequiredFields)
                        return@Button
                    }
                    // Ontbrekende codes mogen alleen via override, en dan met reden.
                    if (!scanned.containsAll(expected) && !overrideMissing) {
                        onError(scanOrOverride)
                        return@Button
                    }
                    if (!scanned.containsAll(expected) && overrideMissing && missingReason.isBlank()) {
                        onError(overrideReasonPrompt)
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        try {
                            repository.completeDelivery(
                                shipment,
                                receiver,
                                idType,
                                idNumber,
                                scanned,
                                idPhoto!!,
                                handPhoto!!,
                                signature,
                                notes,
                                overrideMissing,
                                missingReason,
                                direct
                            )
                            // Reached only if completeDelivery returns without throwing.
                            onDelivered()
                        } catch (e: Exception) {
                            // Every exception maps to the same generic message, and its details
                            // are not shown.
                            onError(deliveryFailed)
                        } finally {
                            // Runs on success and on failure, so the button is enabled again in
                            // both cases.
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) {
                Text(stringResource(R.string.delivery_complete_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        }
    )

    if (scanner) {
        CodeScannerDialog(
            onDismiss = { scanner = false },
            onCode = {
                scanner = false
                accept(it)
            }
        )
    }
}

package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.scanner.BarcodeScannerDialog
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Collects the delivery proof for one shipment: every item code scanned, or a stated reason for
 * the missing ones. The receiver name, an accepted and drawn signature, and optional ID and hand
 * photos are also gathered. onDelivered runs only after the repository call succeeds. Failures go
 * to onError, and onError(null) clears the message.
 */
@Composable
private fun CompleteDeliveryDialog(
    session: SessionStore,
    repository: AmbCargoRepository,
    detail: ShipmentDetail,
    onDismiss: () -> Unit,
    onDelivered: () -> Unit,
    onError: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val codeNotInShipmentTemplate = stringResource(R.string.code_not_in_shipment)
    val shipment = detail.shipment
    // Item codes are upper-cased with Locale.ROOT and duplicates collapse, so items "ab1", "AB1",
    // "c2" give {"AB1", "C2"} and a count of 2. Scanned codes must be in the same form, because
    // completion depends on exact set equality.
    val expectedCodes = detail.items.map { item: ShipmentItem -> item.itemCode.uppercase(Locale.ROOT) }.toSet()
    val scannedCodes = remember { androidx.compose.runtime.mutableStateOf(setOf<String>()) }
    val scanning = remember { androidx.compose.runtime.mutableStateOf(false) }
    val manualCode = remember { androidx.compose.runtime.mutableStateOf("") }
    // This is seeded once from the shipment. Later changes to detail do not overwrite what the
    // user typed.
    val receiverName = remember { androidx.compose.runtime.mutableStateOf(shipment.receiverName) }
    val receiverIdType = remember { androidx.compose.runtime.mutableStateOf("") }
    val receiverIdNumber = remember { androidx.compose.runtime.mutableStateOf("") }
    val deliveryNote = remember { androidx.compose.runtime.mutableStateOf("") }
    val idPhotoUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    val handPhotoUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    val cameraCaptureType = remember { androidx.compose.runtime.mutableStateOf("") }
    val cameraCaptureFile = remember { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    val cameraCaptureUri = remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    val digitalSignatureAccepted = remember { androidx.compose.runtime.mutableStateOf(false) }
    val allowMissingOverride = remember { androidx.compose.runtime.mutableStateOf(false) }
    val overrideReason = remember { androidx.compose.runtime.mutableStateOf("") }
    val submitting = remember { androidx.compose.runtime.mutableStateOf(false) }
    val signatureState = com.ixvolix.cargo.ui.components.rememberSignatureState()
    val deliveryRequiredFields = stringResource(R.string.delivery_required_fields)
    val scanOrOverride = stringResource(R.string.scan_or_override)
    val overrideReasonPrompt = stringResource(R.string.override_reason_prompt)
    val deliveryFailed = stringResource(R.string.delivery_failed)
    val cameraLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.TakePicture(),
        ) { success ->
            if (success && cameraCaptureType.value.isNotBlank() && cameraCaptureFile.value != null) {
                // Any type other than "id" fills the hand photo.
                if (cameraCaptureType.value == "id") {
                    idPhotoUri.value = cameraCaptureUri.value
                } else {
                    handPhotoUri.value = cameraCaptureUri.value
                }
            }
            // Pending capture state is always cleared, on success or cancel, so a later result
            // cannot reuse an old uri.
            cameraCaptureType.value = ""
            cameraCaptureFile.value = null
            cameraCaptureUri.value = null
        }
    val cameraPermissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted && cameraCaptureType.value.isNotBlank() && cameraCaptureFile.value != null && cameraCaptureUri.value != null) {
                // This resumes the capture that was waiting for permission, with the uri stored
                // before the request.
                cameraLauncher.launch(cameraCaptureUri.value!!)
            } else {
                // When permission is denied, the pending capture is dropped so no photo slot gets
                // filled.
                cameraCaptureType.value = ""
                cameraCaptureFile.value = null
                cameraCaptureUri.value = null
            }
        }

    fun launchCameraCapture(photoType: String) {
        // Type, file and uri are stored before either launcher starts, because both result
        // callbacks read them.
        val (file, uri) = createCameraCaptureFile(context, "delivery_$photoType")
        cameraCaptureType.value = photoType
        cameraCaptureFile.value = file
        cameraCaptureUri.value = uri
        if (hasCameraPermission(context)) {
            cameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The enabled rule and the onClick checks apply the same conditions. An empty shipment passes
    // the scan check, since two empty sets are equal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = !submitting.value && receiverName.value.isNotBlank()
                    && digitalSignatureAccepted.value && !signatureState.isEmpty()
                    && (scannedCodes.value == expectedCodes || (allowMissingOverride.value && overrideReason.value.isNotBlank())),
                onClick = {
                    onError(null)
                    if (receiverName.value.isBlank() || !digitalSignatureAccepted.value || signatureState.isEmpty()) {
                        onError(deliveryRequiredFields)
                        return@Button
                    }
                    val missingCodes = expectedCodes - scannedCodes.value
                    if (missingCodes.isNotEmpty() && !allowMissingOverride.value) {
                        onError(scanOrOverride)
                        return@Button
                    }
                    if (missingCodes.isNotEmpty() && overrideReason.value.isBlank()) {
                        onError(overrideReasonPrompt)
                        return@Button
                    }
                    scope.launch {
                        // This disables the confirm button until the call ends. It is reset on
                        // both outcomes.
                        submitting.value = true
                        onError(null)
                        // Signature rendering is inside runCatching, so its failure is reported
                        // like a repository failure.
                        runCatching {
                            val signatureBitmap = signatureState.toBitmap()
                            repository.completeDelivery(
                                shipment = shipment,
                                receiverName = receiverName.value,
                                receiverIdType = receiverIdType.value,
                                receiverIdNumber = receiverIdNumber.value,
                                scannedCodes = scannedCodes.value.toList(),
                                missingItemsOverride = allowMissingOverride.value && overrideReason.value.isNotBlank(),
                                overrideReason = overrideReason.value,
                                idPhotoUri = idPhotoUri.value,
                                handPhotoUri = handPhotoUri.value,
                                signatureBitmap = signatureBitmap,
                                note = deliveryNote.value,
                            )
                        }.onSuccess {
                            // submitting is reset before the callback, in case the dialog stays
                            // shown.
                            submitting.value = false
                            onDelivered()
                        }.onFailure {
                            submitting.value = false
                            // deliveryFailed is used when the exception carries no message.
                            onError(it.localizedMessage ?: deliveryFailed)
                        }
                    }
                },
            ) {
                Text(stringResource(R.string.deliver))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.deliver_shipment)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.scan_every_item))
                ScannedProgressCard(expectedCount = expectedCodes.size, scannedCount = scannedCodes.value.size)
                ManualCodeRow(
                    value = manualCode.value,
                    onValueChanged = { manualCode.value = it },
                    onScan = {
                        com.ixvolix.cargo.scanner.markCodeScanned(
                            scannedCodes = scannedCodes,
                            code = manualCode.value,
                            allowedCodes = expectedCodes,
                            notAllowedError = codeNotInShipmentTemplate,
                            onError = onError,
                        )
                        manualCode.value = ""
                    },
                    onCameraScan = { scanning.value = true },
                )
                ResponsibilityNotice()
                OutlinedTextField(
                    value = receiverName.value,
                    onValueChange = { receiverName.value = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.receiver_name)) },
                    isError = receiverName.value.isBlank(),
                    supportingText = {
                        if (receiverName.value.isBlank()) {
                            Text(stringResource(R.string.receiver_name_required))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                PhotoCaptureCard(
                    title = stringResource(R.string.id_photo),
                    description = stringResource(R.string.id_photo_prompt),
                    selectedUri = idPhotoUri.value,
                    onCaptureClick = { launchCameraCapture("id") },
                )
                PhotoCaptureCard(
                    title = stringResource(R.string.hand_photo),
                    description = stringResource(R.string.hand_photo_prompt),
                    selectedUri = handPhotoUri.value,
                    onCaptureClick = { launchCameraCapture("hand") },
                )
                StaffIdentityFields(
                    idType = receiverIdType.value,
                    onIdTypeChanged = { receiverIdType.value = it },
                    idNumber = receiverIdNumber.value,
                    onIdNumberChanged = { receiverIdNumber.value = it },
                )
                OutlinedTextField(
                    value = deliveryNote.value,
                    onValueChange = { deliveryNote.value = it },
                    minLines = 2,
                    label = { Text(stringResource(R.string.delivery_note)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                CheckboxLabel(
                    checked = digitalSignatureAccepted.value,
                    onCheckedChanged = { digitalSignatureAccepted.value = it },
                    label = stringResource(R.string.digital_signature_accepted),
                )
                SignatureArea(
                    label = stringResource(R.string.receiver_signature),
                    signatureState = signatureState,
                )
                Text(
                    stringResource(R.string.signature_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { signatureState.clear() }) {
                    Text(stringResource(R.string.clear_signature))
                }
                // The override controls show only while the sets differ. Their state is kept when
                // hidden, so a ticked box with a reason is still sent as an override after all
                // codes are scanned.
                if (scannedCodes.value != expectedCodes) {
                    CheckboxLabel(
                        checked = allowMissingOverride.value,
                        onCheckedChanged = { allowMissingOverride.value = it },
                        label = stringResource(R.string.allow_missing_with_reason),
                    )
                    if (allowMissingOverride.value) {
                        OutlinedTextField(
                            value = overrideReason.value,
                            onValueChange = { overrideReason.value = it },
                            minLines = 2,
                            label = { Text("Missing item reason") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The list holds exactly one element, so the divider and the note always render
                // once.
                listOf(detail.materialRequest).forEach { note ->
                    HorizontalDivider()
                    Text("Receiver note", style = MaterialTheme.typography.labelSmall)
                    Text(note, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        },
    )

    // The scanner closes after the first code is read, so each opening adds at most one code.
    if (scanning.value) {
        BarcodeScannerDialog(
            onDismiss = { scanning.value = false },
            onCodeScanned = { code ->
                com.ixvolix.cargo.scanner.markCodeScanned(
                    scannedCodes = scannedCodes,
                    code = code,
                    allowedCodes = expectedCodes,
                    notAllowedError = codeNotInShipmentTemplate,
                    onError = onError,
                )
                scanning.value = false
            },
        )
    }
}

/*
 * Submits a shipment's delivery through the repository using the values held in the dialog's
 * Compose state. It then clears the busy flag and reports the outcome through exactly one of two
 * callbacks.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.components.SignatureState
import java.io.File

internal suspend fun completeDeliveryDialogCompletion(
    repository: AmbCargoRepository,
    shipment: Shipment,
    signature: SignatureState,
    onDelivered: () -> Unit,
    onError: (String) -> Unit,
    deliveryFailed: String,
    receiver: MutableState<String>,
    idType: MutableState<String>,
    idNumber: MutableState<String>,
    scanned: MutableState<Set<String>>,
    idPhoto: MutableState<File?>,
    handPhoto: MutableState<File?>,
    notes: MutableState<String>,
    overrideMissing: MutableState<Boolean>,
    missingReason: MutableState<String>,
    direct: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Both photos must be set before this runs, because the !! throws if either is null. The
    // scanned set is sent as a list and the signature as a data URL.
    val r = repository.completeDelivery(
        shipment.id,
        receiver.value,
        idType.value,
        idNumber.value,
        scanned.value.toList(),
        idPhoto.value!!,
        handPhoto.value!!,
        signature.toDataUrl(),
        notes.value,
        overrideMissing.value,
        missingReason.value,
        direct.value
    )
    busy.value = false
    // If a failed result carries no message of its own, the deliveryFailed text is shown instead.
    if (r.isSuccess) onDelivered() else onError(r.error ?: deliveryFailed)
}

/*
 * Submits the shipment form for a given customer. The customer's id and the sender and receiver
 * fields go to createShipment, with the request id as a named argument. After the busy flag is
 * cleared, the result goes to either onCreated or errorState.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Customer

internal suspend fun submitCreateShipment(
    repository: AmbCargoRepository,
    customer: Customer,
    createShipmentRequestId: String,
    onCreated: (Int) -> Unit,
    senderNameState: MutableState<String>,
    senderPhoneState: MutableState<String>,
    senderEmailState: MutableState<String>,
    senderAddressState: MutableState<String>,
    receiverNameState: MutableState<String>,
    receiverPhoneState: MutableState<String>,
    receiverEmailState: MutableState<String>,
    receiverAddressState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // All inputs are read before the suspending call, so field edits made during the request do
    // not change what is sent.
    val customerId = customer.id
    val senderName = senderNameState.value
    val senderPhone = senderPhoneState.value
    val senderEmail = senderEmailState.value
    val senderAddress = senderAddressState.value
    val receiverName = receiverNameState.value
    val receiverPhone = receiverPhoneState.value
    val receiverEmail = receiverEmailState.value
    val receiverAddress = receiverAddressState.value
    // The parameter after the receiver address keeps its default value.
    val result = repository.createShipment(
        customerId,
        senderName,
        senderPhone,
        senderEmail,
        senderAddress,
        receiverName,
        receiverPhone,
        receiverEmail,
        receiverAddress,
        requestId = createShipmentRequestId,
    )
    busyState.value = false
    // On success the value is asserted non-null and passed to onCreated. On failure only
    // errorState changes, and this function leaves the field states as they were.
    if (result.isSuccess) onCreated(result.value!!) else errorState.value = result.error
}

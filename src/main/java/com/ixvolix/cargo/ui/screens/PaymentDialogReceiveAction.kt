/*
 * Records a payment on an invoice via the repository, using the dialog's current method and notes,
 * then reports success or an error message.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Invoice

internal suspend fun receivePaymentAction(
    repository: AmbCargoRepository,
    invoice: Invoice,
    value: Double,
    onSaved: () -> Unit,
    onError: (String) -> Unit,
    unableRecordPaymentText: String,
    method: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val payment = repository.receivePayment(invoice.id, value, method.value, notes.value)
    // Busy is reset before either callback runs, so it is cleared on both success and failure.
    busy.value = false
    if (payment.isSuccess) {
        onSaved()
    } else {
        onError(payment.error ?: unableRecordPaymentText)
    }
}

/*
 * Saves a quote for a shipment in the dialog's selected currency and clears the busy flag, then
 * calls onSaved, or passes the repository error (or the fallback text when none) to onError.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Shipment

internal suspend fun saveQuoteAction(
    repository: AmbCargoRepository,
    shipment: Shipment,
    value: Double,
    onSaved: () -> Unit,
    onError: (String) -> Unit,
    unableSaveQuoteText: String,
    currency: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = repository.setQuote(shipment.id, value, currency.value)
    busy.value = false
    if (result.isSuccess) {
        onSaved()
    } else {
        onError(result.error ?: unableSaveQuoteText)
    }
}

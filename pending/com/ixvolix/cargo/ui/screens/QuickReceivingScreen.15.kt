package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.Customer

// Callbacks used by the fast receiving form to react to customer selection, clearing, and text edits.

// Fills the form from the picked customer and moves the name field's cursor to the end.
private fun onCustomerPicked(
    customer: Customer,
    selectedCustomer: MutableState<Customer?>,
    name: MutableState<String>,
    nameCursorEndRequest: MutableIntState,
    phone: MutableState<String>,
    showSuggestions: MutableState<Boolean>,
) {
    selectedCustomer.value = customer
    // The name field holds the uppercased name, not the stored spelling.
    name.value = customer.fullName.uppercase()
    // Incrementing gives each pick a new value, so picking the same customer twice still counts as
    // a fresh request to move the cursor.
    nameCursorEndRequest.intValue = nameCursorEndRequest.intValue + 1
    phone.value = customer.phone
    showSuggestions.value = false
}

// Lets a new customer be created even though one with the same name exists.
private fun onClearCustomer(
    allowNewSameName: MutableState<Boolean>,
    selectedCustomer: MutableState<Customer?>,
    showSuggestions: MutableState<Boolean>,
) {
    // Set before the selection is cleared, so same-name entries are allowed once nothing is
    // selected.
    allowNewSameName.value = true
    selectedCustomer.value = null
    showSuggestions.value = false
}

private fun onPhoneChanged(phone: MutableState<String>, it: String) {
    phone.value = it
}

private fun onCbmChanged(cbmText: MutableState<String>, it: String) {
    cbmText.value = it
}

private fun onDescriptionChanged(description: MutableState<String>, it: String) {
    description.value = it
}

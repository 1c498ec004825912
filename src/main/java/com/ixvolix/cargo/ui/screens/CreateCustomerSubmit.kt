/*
 * Sends the customer form fields, the app language and the request id to the repository's
 * createCustomer. It then clears the busy flag and passes either the returned value to onCreated
 * or the error text to errorState.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun submitCreateCustomer(
    repository: AmbCargoRepository,
    appLanguage: String,
    createCustomerRequestId: String,
    onCreated: (Int) -> Unit,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    addressState: MutableState<String>,
    cityState: MutableState<String>,
    countryState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Values are read once before the suspending call, so edits made while it runs are not sent.
    val name = nameState.value
    val phone = phoneState.value
    val email = emailState.value
    val address = addressState.value
    val city = cityState.value
    val country = countryState.value
    val result = repository.createCustomer(
        name,
        phone,
        email,
        address,
        city,
        country,
        appLanguage,
        createCustomerRequestId,
    )
    busyState.value = false
    if (result.isSuccess) onCreated(result.value!!) else errorState.value = result.error
}

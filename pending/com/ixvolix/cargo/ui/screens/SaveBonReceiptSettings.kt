package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.BonReceiptSettings
import com.ixvolix.cargo.core.SessionStore

private suspend fun saveBonReceiptSettings(
    repository: AmbCargoRepository,
    session: SessionStore,
    busy: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>,
    message: MutableState<String?>,
    edited: MutableState<Boolean>
) {
    busy.value = true
    val result = repository.saveBonReceiptSettings(form.value)
    // The message is set for both outcomes, but a failed save keeps the unsaved edits.
    message.value = if (result.isSuccess) session.text(R.string.bon_edit_saved) else result.error ?: "Unable to save"
    if (result.isSuccess) {
        edited.value = false
        // A null value keeps the submitted form.
        form.value = result.value ?: form.value
    }
    busy.value = false
}

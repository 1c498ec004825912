package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.BonReceiptSettings
import com.ixvolix.cargo.core.SessionStore

/**
 * On success, server settings replace local edits; on failure, the form and edited flag are left
 * unchanged.
 */
private suspend fun refreshBonReceiptSettings(
    repository: AmbCargoRepository,
    session: SessionStore,
    busy: MutableState<Boolean>,
    edited: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>,
    message: MutableState<String?>
) {
    busy.value = true
    val result = repository.syncBonReceiptSettings(true)
    if (result.isSuccess) {
        edited.value = false
        // A null value keeps the current form.
        form.value = result.value ?: form.value
        message.value = session.text(R.string.bon_edit_updated)
    } else {
        message.value = result.error ?: "Unable to refresh"
    }
    busy.value = false
}

package com.ixvolix.cargo.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.BonReceiptSettings
import com.ixvolix.cargo.core.SessionStore

private suspend fun uploadBonLogo(
    session: SessionStore,
    repository: AmbCargoRepository,
    uri: Uri,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    edited: MutableState<Boolean>,
    form: MutableState<BonReceiptSettings>
) {
    busy.value = true
    // Progress text stays until the upload returns, then the outcome message replaces it.
    message.value = session.text(R.string.bon_edit_uploading)
    val result = repository.uploadBonLogo(uri)
    message.value = if (result.isSuccess) session.text(R.string.bon_edit_logo_updated) else result.error ?: "Upload failed"
    if (result.isSuccess) {
        edited.value = false
        // On success the returned settings replace the form, or a null keeps it; failure leaves
        // edits untouched.
        form.value = result.value ?: form.value
    }
    busy.value = false
}

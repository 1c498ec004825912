package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import java.io.File

private suspend fun containerCompleteLoad(
    isUnloading: Boolean,
    repository: AmbCargoRepository,
    id: Int,
    seal: MutableState<String>,
    closurePhoto: MutableState<File?>,
    busy: MutableState<Boolean>,
    completeDialog: MutableState<Boolean>,
    loadingScanMessage: MutableState<String?>,
    loadingScanSuccess: MutableState<Boolean?>,
    refresh: MutableIntState,
    error: MutableState<String?>
) {
    // Unloading sends only the id; loading also sends the trimmed seal and the optional closure
    // photo.
    val result = if (isUnloading) repository.completeContainerUnloading(id) else repository.completeContainerLoading(id, seal.value.trim(), closurePhoto.value)
    busy.value = false
    if (result.isSuccess) {
        completeDialog.value = false
        loadingScanMessage.value = result.value
        loadingScanSuccess.value = true
        // Incremented rather than set, so every completion produces a new value.
        refresh.intValue += 1
    } else error.value = result.error
}

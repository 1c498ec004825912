package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ContainerWorkspace
import kotlinx.coroutines.delay

private suspend fun containerWorkspacePoll(
    repository: AmbCargoRepository,
    id: Int,
    busy: MutableState<Boolean>,
    loadingScanBusy: MutableState<Boolean>,
    completeDialog: MutableState<Boolean>,
    workspace: MutableState<ContainerWorkspace?>
) {
    while (true) {
        delay(3000)
        // Polling is skipped while a request, scan or completion dialog is active, so a background
        // refresh cannot replace the workspace mid-action.
        if (!busy.value && !loadingScanBusy.value && !completeDialog.value) {
            val latest = repository.containerWorkspace(id, true)
            // A failed poll keeps the last workspace.
            if (latest.isSuccess) workspace.value = latest.value
        }
    }
}

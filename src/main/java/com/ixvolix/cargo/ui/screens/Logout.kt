/*
 * Logs out through the repository, then clears the busy flag and calls back.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun logoutAndReset(
    repository: AmbCargoRepository,
    onLoggedOut: () -> Unit,
    busy: MutableState<Boolean>
) {
    try {
        repository.logout()
    } finally {
        // Runs even if logout throws, which then still propagates after onLoggedOut.
        busy.value = false
        onLoggedOut()
    }
}

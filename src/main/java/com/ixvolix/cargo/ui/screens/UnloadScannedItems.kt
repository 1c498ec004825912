/*
 * Sends every scanned code for the given id to the repository's unload call, then clears the busy
 * flag.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun unloadScannedItems(
    repository: AmbCargoRepository,
    id: Int,
    scanned: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>
) {
    val r = repository.unload(id, scanned.value.toList())
    busy.value = false
    // Incrementing refresh tells readers to reload. A failure stores the repository's error, which
    // may be null.
    if (r.isSuccess) refresh.intValue++ else error.value = r.error
}

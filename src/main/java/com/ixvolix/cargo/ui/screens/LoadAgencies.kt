/*
 * Fetches the agency list, passing the force flag through to the repository, and publishes it to
 * Compose state only on success.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.Agency
import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun loadAgencies(
    repository: AmbCargoRepository,
    force: Boolean,
    agencies: MutableState<List<Agency>>,
) {
    val result = repository.agencies(forceRefresh = force)
    if (result.isSuccess) {
        // A successful result with a null value becomes an empty list. A failure keeps the
        // previous list.
        agencies.value = result.value ?: emptyList()
    }
}

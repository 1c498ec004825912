/*
 * Reloads the dashboard stats by passing true as the refresh flag to the repository. On failure it
 * leaves both the stats and any error state untouched.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.DashboardStats

internal suspend fun forceLoadDashboardStats(
    repository: AmbCargoRepository,
    stats: MutableState<DashboardStats?>,
) {
    val result = repository.dashboard(true)
    // Unlike loadDashboardStats, a failed result neither clears the old stats nor reports an
    // error.
    if (result.isSuccess) {
        stats.value = result.value
    }
}

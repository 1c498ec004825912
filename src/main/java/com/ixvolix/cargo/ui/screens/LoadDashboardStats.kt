/*
 * Fetches dashboard stats and keeps the error state consistent with them. Success stores the stats
 * and clears the error.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.DashboardStats

internal suspend fun loadDashboardStats(
    repository: AmbCargoRepository,
    force: Boolean,
    stats: MutableState<DashboardStats?>,
    error: MutableState<String?>,
) {
    val result = repository.dashboard(force)
    if (result.isSuccess) {
        stats.value = result.value
        error.value = null
    } else if (stats.value == null) {
        error.value = result.error
    }
}

/*
 * Fetches dashboard data through the repository; any returned value is ignored here.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun loadDashboard(repository: AmbCargoRepository) {
    repository.dashboard()
}

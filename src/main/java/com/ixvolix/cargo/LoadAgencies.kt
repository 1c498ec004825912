/*
 * Fetches agencies through the repository; any returned value is ignored here.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun loadAgencies(repository: AmbCargoRepository) {
    repository.agencies()
}

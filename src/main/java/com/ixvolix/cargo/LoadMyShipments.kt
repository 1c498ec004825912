/*
 * Fetches my-shipments data through the repository; loadAppData calls it for customer accounts.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository

internal suspend fun loadMyShipments(repository: AmbCargoRepository) {
    repository.myShipments()
}

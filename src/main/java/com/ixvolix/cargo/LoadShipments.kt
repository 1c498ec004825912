/*
 * Fetches shipments only when the session grants shipments.view, passing forceRefresh as false so
 * no refresh is forced.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

internal suspend fun loadShipments(
    session: SessionStore,
    repository: AmbCargoRepository
) {
    if (session.can("shipments.view")) {
        repository.shipments(forceRefresh = false)
    }
}

/*
 * Preloads session data in parallel: customer accounts load only their own shipments, while other
 * accounts load the dashboard plus each list their permissions allow.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * supervisorScope waits for every launched load, and one load failing does not cancel the others.
 */
suspend fun loadSessionData(session: SessionStore, repository: AmbCargoRepository) = supervisorScope {
    if (session.user?.accountType == "customer") {
        launch { repository.myShipments() }
    } else {
        launch { repository.dashboard() }
        launch { if (session.can("shipments.view")) repository.shipments(forceRefresh = false) }
        launch { if (session.can("containers.view")) repository.containers() }
        launch { if (session.can("customers.view")) repository.customers() }
    }
}

/*
 * Starts the startup data loads in parallel, choosing which ones by the user's account type.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal suspend fun loadAppData(
    session: SessionStore,
    repository: AmbCargoRepository
) {
    // supervisorScope lets one failing load leave its siblings running and waits for all children
    // before returning.
    supervisorScope {
        // A null user falls to the staff branch.
        if (session.user?.accountType == "customer") {
            launch { loadMyShipments(repository) }
        } else {
            launch { loadDashboard(repository) }
            launch { loadShipments(session, repository) }
            launch { loadContainers(session, repository) }
            launch { loadCustomers(session, repository) }
            launch { loadAgencies(repository) }
            launch { loadCategories(session, repository) }
            launch { repository.syncBonReceiptSettings() }
        }
    }
}

/*
 * Fetches customers only when the session grants the customers.view permission; otherwise does
 * nothing.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

internal suspend fun loadCustomers(
    session: SessionStore,
    repository: AmbCargoRepository
) {
    if (session.can("customers.view")) {
        repository.customers()
    }
}

/*
 * Fetches containers only when the session grants the containers.view permission; otherwise does
 * nothing.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

internal suspend fun loadContainers(
    session: SessionStore,
    repository: AmbCargoRepository
) {
    if (session.can("containers.view")) {
        repository.containers()
    }
}

/*
 * Fetches categories through the repository in the session's current language.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

internal suspend fun loadCategories(
    session: SessionStore,
    repository: AmbCargoRepository
) {
    repository.categories(session.language)
}

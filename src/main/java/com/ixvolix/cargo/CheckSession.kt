/*
 * Checks the current user with the repository and signs the app out only when the check is
 * refused.
 */
package com.ixvolix.cargo

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

internal suspend fun checkSession(
    repository: AmbCargoRepository,
    session: SessionStore,
    authenticated: MutableState<Boolean>
) {
    val result = repository.me()
    // Other failure statuses keep the session.
    if (!result.isSuccess && result.status in setOf(401, 403)) {
        repository.clearLocalData()
        session.clear()
        authenticated.value = false
    }
}

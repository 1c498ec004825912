/*
 * Starts session work in a child coroutine and suspends until that work completes.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

suspend fun runAmbCargoSupervisor(session: SessionStore, repository: AmbCargoRepository) {
    // If the child fails, the failure does not cancel this scope.
    supervisorScope {
        launch {
            runSessionTasks(session, repository)
        }
    }
}

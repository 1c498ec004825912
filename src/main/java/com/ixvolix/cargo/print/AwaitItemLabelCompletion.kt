/*
 * Suspends until the deferred completes, rethrowing the exception it failed with.
 */
package com.ixvolix.cargo.print

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitItemLabelCompletion(completed: CompletableDeferred<Unit>) = completed.await()

/*
 * Suspends a caller until a print job's completion deferred resolves, bounded by a fixed timeout.
 */
package com.ixvolix.cargo.print

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

internal object TransactionPrinter {
    const val PRINT_ACCEPTANCE_TIMEOUT_MS = 15_000L
}

internal suspend fun SunmiBuiltInPrinter.awaitPrintCompletion(completion: CompletableDeferred<Unit>) {
    // Throws TimeoutCancellationException if the deferred is still pending after 15 seconds.
    withTimeout(TransactionPrinter.PRINT_ACCEPTANCE_TIMEOUT_MS) {
        completion.await()
    }
}

/*
 * Asks the outbox to recover entry id, discarding any thrown exception so callers never see
 * failure.
 */
package com.ixvolix.cargo

import com.ixvolix.cargo.core.FastReceivingOutbox
import com.ixvolix.cargo.core.SessionStore

suspend fun recoverOutbox(session: SessionStore, id: Int) {
    runCatching { FastReceivingOutbox.recover(session.appContext, id) }
}

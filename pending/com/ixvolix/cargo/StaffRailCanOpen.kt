package com.ixvolix.cargo

import com.ixvolix.cargo.core.SessionStore

/**
 * Uses the same check as the drawer, so both allow identical destinations.
 */
private fun SessionStore.staffRailCanOpen(): (MainDestination) -> Boolean = { it.staffCanOpen(this) }

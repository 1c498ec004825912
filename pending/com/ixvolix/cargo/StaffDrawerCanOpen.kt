package com.ixvolix.cargo

import com.ixvolix.cargo.core.SessionStore

/**
 * Returns a predicate bound to this session; staffCanOpen makes the decision.
 */
private fun SessionStore.staffDrawerCanOpen(): (MainDestination) -> Boolean = { it.staffCanOpen(this) }

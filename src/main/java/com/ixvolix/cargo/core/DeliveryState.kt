/*
 * Immutable delivery readiness result: not ready, empty reason and zero balance by default.
 */
package com.ixvolix.cargo.core

data class DeliveryState(
    val ready: Boolean = false,
    val reason: String = "",
    val balance: Double = 0.0
)

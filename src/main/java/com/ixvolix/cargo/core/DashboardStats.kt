/*
 * Immutable dashboard counters and amounts, each defaulting to zero if not supplied.
 */
package com.ixvolix.cargo.core

data class DashboardStats(
    val shipmentsToday: Int = 0,
    val cbmToday: Double = 0.0,
    val paymentsToday: Double = 0.0,
    val outstanding: Double = 0.0,
    val storageItems: Int = 0
)

/*
 * Carries one recently received package's ids, customer name, receipt time and photo URL.
 */
package com.ixvolix.cargo.core

data class RecentReceivedPackage(
    val id: Int,
    val shipmentId: Int,
    val customerName: String,
    val receivedAt: String,
    val photoUrl: String,
)

package com.ixvolix.cargo.core

// One match of the public tracking search (GET track).
data class PublicTrackingResult(
    val shipmentNo: String = "",
    val status: String = "",
    val operationalStatus: String = "",
    val origin: String = "",
    val destination: String = "",
    val containerCode: String = "",
    val containerSymbol: String = "",
    val itemCount: Int = 0,
    val totalCbm: Double = 0.0,
    val updatedAt: String = ""
)

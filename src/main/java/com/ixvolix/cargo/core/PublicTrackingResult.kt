package com.ixvolix.cargo.core

/**
 * One shipment as the public tracking search shows it, without login.
 */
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

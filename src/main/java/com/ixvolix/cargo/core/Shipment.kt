/*
 * Holds one shipment record as an immutable value: its customer, optional container, sender and
 * receiver contacts, route, agencies, statuses, volume, weight and optional quote.
 */
package com.ixvolix.cargo.core

/**
 * Every parameter has a default, so a shipment can be built from any named subset of fields and
 * altered with copy(); containerId and quoteAmount are nullable, so no container or no quote is
 * distinct from zero.
 */
data class Shipment(
    val id: Int = 0,
    val shipmentNo: String = "",
    val customerId: Int = 0,
    val customerName: String = "",
    val containerId: Int? = null,
    val containerCode: String = "",
    val containerSymbol: String = "",
    val containerStatus: String = "",
    val carrierType: String = "",
    val senderName: String = "",
    val senderPhone: String = "",
    val senderEmail: String = "",
    val senderAddress: String = "",
    val receiverName: String = "",
    val receiverPhone: String = "",
    val receiverEmail: String = "",
    val receiverAddress: String = "",
    val originName: String = "",
    val destinationName: String = "",
    val agencyId: Int = 0,
    val destinationAgencyId: Int = 0,
    val containerColor: String = "",
    val itemCount: Int = 0,
    val status: String = "",
    val operationalStatus: String = "receiving",
    val financialStatus: String = "not_priced",
    val totalCbm: Double = 0.0,
    val totalWeight: Double = 0.0,
    val quoteAmount: Double? = null,
    val quoteCurrency: String = "USD",
    val receivingCompletedAt: String = "",
    val completedAt: String = "",
    val updatedAt: String = "",
    val createdAt: String = ""
)

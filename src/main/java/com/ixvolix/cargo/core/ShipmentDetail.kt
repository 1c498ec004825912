package com.ixvolix.cargo.core

/**
 * One shipment with its items, invoices, payments and money state, as GET shipments/{id} and
 * my/shipments/{id} return them.
 */
data class ShipmentDetail(
    val shipment: Shipment = Shipment(),
    val items: List<ShipmentItem> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val financials: Financials = Financials(),
    val deliveryState: DeliveryState = DeliveryState(),
    val manifestUrl: String = ""
)

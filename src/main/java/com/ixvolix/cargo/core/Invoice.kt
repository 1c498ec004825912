/*
 * Plain invoice record whose every field has a default: zero amounts, empty strings, and "USD" as
 * the currency.
 */
package com.ixvolix.cargo.core

data class Invoice(
    val id: Int = 0, val invoiceNo: String = "", val shipmentId: Int = 0, val status: String = "",
    val rateSnapshot: Double = 0.0, val subtotal: Double = 0.0, val fees: Double = 0.0,
    val taxes: Double = 0.0, val total: Double = 0.0, val paidAmount: Double = 0.0,
    val balance: Double = 0.0, val currency: String = "USD", val issuedAt: String = "",
    val invoiceType: String = "",
)

/*
 * Plain payment record with defaults: zero amount, "USD" currency, "cash" method, empty strings.
 */
package com.ixvolix.cargo.core

data class Payment(
    val id: Int = 0, val paymentNo: String = "", val invoiceId: Int = 0, val shipmentId: Int = 0,
    val amount: Double = 0.0, val currency: String = "USD", val method: String = "cash",
    val notes: String = "", val paidAt: String = "",
)

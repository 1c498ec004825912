/*
 * Immutable invoice total, paid amount and balance, with currency defaulting to USD.
 */
package com.ixvolix.cargo.core

data class Financials(
    val invoiceTotal: Double = 0.0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
    val currency: String = "USD"
)

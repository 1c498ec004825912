/*
 * Holds one named rate with its currency and effective-from text, all defaulted.
 */
package com.ixvolix.cargo.core

data class CbmRate(
    val id: Int = 0,
    val name: String = "",
    val rate: Double = 0.0,
    val currency: String = "USD",
    val effectiveFrom: String = "",
)

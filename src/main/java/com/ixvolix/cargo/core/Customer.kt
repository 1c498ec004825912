/*
 * Holds one customer as an immutable data class; every field has a default, so Customer() yields
 * id 0, blank strings and preferredLanguage "fr".
 */
package com.ixvolix.cargo.core

data class Customer(
    val id: Int = 0,
    val customerNo: String = "",
    val fullName: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val city: String = "",
    val country: String = "",
    val preferredLanguage: String = "fr",
    val shipmentCount: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = ""
)

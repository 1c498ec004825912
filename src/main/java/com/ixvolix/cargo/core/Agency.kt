/*
 * Plain agency record; every field has a default, currency "USD".
 */
package com.ixvolix.cargo.core

data class Agency(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val country: String = "",
    val city: String = "",
    val currency: String = "USD"
)

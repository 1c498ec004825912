/*
 * Plain id and name pair, defaulting to 0 and an empty string.
 */
package com.ixvolix.cargo.core

data class ItemCategory(
    val id: Int = 0,
    val name: String = ""
)

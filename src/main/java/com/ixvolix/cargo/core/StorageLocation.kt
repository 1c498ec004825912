/*
 * Describes one storage spot by agency, zone, rack, level and label.
 */
package com.ixvolix.cargo.core

data class StorageLocation(
    val id: Int = 0,
    val agencyId: Int = 0,
    val zone: String = "",
    val rack: String = "",
    val level: String = "",
    val label: String = ""
)

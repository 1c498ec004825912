/*
 * Pairs a photo id with its url, as listed in DailyReceivingItem.photoRecords.
 */
package com.ixvolix.cargo.core

data class DailyReceivingPhoto(
    val id: Int,
    val url: String
)

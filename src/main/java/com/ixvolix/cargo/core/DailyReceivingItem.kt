/*
 * Describes one received item with its count, volume, weight and photos; dimensions and car fields
 * default to zero or blank strings.
 */
package com.ixvolix.cargo.core

/**
 * photoUrl, photoUrls and photoRecords are separate fields, so copy() can change one without the
 * others.
 */
data class DailyReceivingItem(
    val id: Int,
    val itemCode: String,
    val itemType: String,
    val description: String,
    val quantity: Int,
    val cbm: Double,
    val weightKg: Double,
    val photoUrl: String,
    val photoUrls: List<String> = emptyList(),
    val lengthCm: Double = 0.0,
    val widthCm: Double = 0.0,
    val heightCm: Double = 0.0,
    val carYear: Int = 0,
    val carMake: String = "",
    val carModel: String = "",
    val photoRecords: List<DailyReceivingPhoto> = emptyList()
)

/*
 * Holds one shipment item as an immutable record of codes, category, dimensions, volume, prices,
 * weight, car details, placement and photos, with no logic of its own.
 */
package com.ixvolix.cargo.core

/**
 * All parameters have defaults; quantity starts at 1, and only containerId and storageLocationId
 * may be null instead of 0.
 */
data class ShipmentItem(
    val id: Int = 0,
    val shipmentId: Int = 0,
    val itemCode: String = "",
    val barcode: String = "",
    val categoryId: Int = 0,
    val categoryName: String = "",
    val itemType: String = "",
    val description: String = "",
    val quantity: Int = 1,
    val lengthCm: Double = 0.0,
    val widthCm: Double = 0.0,
    val heightCm: Double = 0.0,
    val cbm: Double = 0.0,
    val cbmRate: Double = 0.0,
    val unitPrice: Double = 0.0,
    val salePrice: Double = 0.0,
    val weightKg: Double = 0.0,
    val weightTonnes: Double = 0.0,
    val carMake: String = "",
    val carYear: Int = 0,
    val carColor: String = "",
    val containerId: Int? = null,
    val storageLocationId: Int? = null,
    val storageLabel: String = "",
    val status: String = "",
    val photos: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = ""
)

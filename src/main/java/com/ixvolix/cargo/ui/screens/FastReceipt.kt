/*
 * Bundles one quick receipt's shipment, customer, category, item data and photo files into an
 * immutable value.
 */
package com.ixvolix.cargo.ui.screens

import com.ixvolix.cargo.core.ShipmentDetail
import java.io.File

/**
 * Omitting preferredItemId gives 0, and a null cbmPerPackage is allowed.
 */
internal data class FastReceipt(
    val shipmentId: Int,
    val customerName: String,
    val description: String,
    val cbmPerPackage: Double?,
    val pictures: List<File>,
    val categoryId: Int,
    val itemType: String,
    val detail: ShipmentDetail,
    val preferredItemId: Int = 0
)

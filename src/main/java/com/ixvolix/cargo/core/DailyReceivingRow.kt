/*
 * Holds one shipment row of a daily receiving snapshot, as filled by dailySnapshot, with its
 * nested items.
 */
package com.ixvolix.cargo.core

/**
 * Nullable quantityOverride, cbm, weightKg and warehouseFee can hold an absent value apart from
 * zero, unlike the non-null strings and ints.
 */
data class DailyReceivingRow(
    val shipmentId: Int,
    val shipmentNo: String,
    val receiptNo: String,
    val date: String,
    val customerName: String,
    val phone: String,
    val email: String,
    val goodsName: String,
    val classification: String,
    val expressNo: String,
    val quantity: Int,
    val quantityOverride: Int?,
    val cbm: Double?,
    val weightKg: Double?,
    val warehouseFee: Double?,
    val shippingMark: String,
    val containerNumber: String,
    val loadingDate: String,
    val notes: String,
    val photoUrl: String,
    val reviewed: Boolean,
    val handedOff: Boolean,
    val items: List<DailyReceivingItem>,
)

/*
 * Turns a daily receiving JSON object into a DailyReceivingSnapshot, nesting rows, items within
 * each row, and photo records within each item. Each level maps over its JSON array, and an absent
 * array at any level gives an empty list rather than null. Scalar fields come through the s, i, nd
 * and d helpers, while flags use optBoolean, which reads false when the key is absent.
 */
package com.ixvolix.cargo.core

import org.json.JSONObject

fun JSONObject.dailySnapshot(): DailyReceivingSnapshot {
    // A row's quantityOverride is null when quantity_override is absent or JSON null, which keeps
    // it distinct from an explicit 0. An item's photoUrls keeps the non-blank entries of
    // photo_urls, so [a, "", b] gives [a, b]. A non-blank photo_url becomes a one-element list
    // only when that array is absent, and an array of blanks gives an empty list.
    return DailyReceivingSnapshot(
        date = s("date"),
        agencyId = i("agency_id"),
        closed = optBoolean("closed"),
        reviewed = i("reviewed"),
        total = i("total"),
        lateCount = i("late_count"),
        rows = optJSONArray("rows")?.objects()?.map { rowObject ->
            DailyReceivingRow(
                shipmentId = rowObject.i("shipment_id"),
                shipmentNo = rowObject.s("shipment_no"),
                receiptNo = rowObject.s("receipt_no"),
                date = rowObject.s("date"),
                customerName = rowObject.s("customer_name"),
                phone = rowObject.s("phone"),
                email = rowObject.s("email"),
                goodsName = rowObject.s("goods_name"),
                classification = rowObject.s("classification"),
                expressNo = rowObject.s("express_no"),
                quantity = rowObject.i("quantity"),
                quantityOverride = if (rowObject.isNull("quantity_override")) null else rowObject.optInt("quantity_override"),
                cbm = rowObject.nd("cbm"),
                weightKg = rowObject.nd("weight_kg"),
                warehouseFee = rowObject.nd("warehouse_fee"),
                shippingMark = rowObject.s("shipping_mark"),
                containerNumber = rowObject.s("container_number"),
                loadingDate = rowObject.s("loading_date"),
                notes = rowObject.s("notes"),
                photoUrl = rowObject.s("photo_url"),
                reviewed = rowObject.optBoolean("reviewed"),
                handedOff = rowObject.optBoolean("handed_off"),
                items = rowObject.optJSONArray("items")?.objects()?.map { itemObject ->
                    DailyReceivingItem(
                        id = itemObject.i("id"),
                        itemCode = itemObject.s("item_code"),
                        itemType = itemObject.s("item_type"),
                        description = itemObject.s("description"),
                        quantity = itemObject.i("quantity"),
                        cbm = itemObject.d("cbm"),
                        weightKg = itemObject.d("weight_kg"),
                        photoUrl = itemObject.s("photo_url"),
                        photoUrls = itemObject.optJSONArray("photo_urls")?.let { urls ->
                            (0 until urls.length()).mapNotNull { index ->
                                urls.optString(index).takeIf { it.isNotBlank() }
                            }
                        } ?: itemObject.s("photo_url").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList(),
                        lengthCm = itemObject.d("length_cm"),
                        widthCm = itemObject.d("width_cm"),
                        heightCm = itemObject.d("height_cm"),
                        carYear = itemObject.i("car_year"),
                        carMake = itemObject.s("car_make"),
                        carModel = itemObject.s("car_model"),
                        photoRecords = itemObject.optJSONArray("photo_records")?.objects()?.mapNotNull { photoObject ->
                            val photoId = photoObject.i("id")
                            val url = photoObject.s("url")
                            // A photo record survives only with a positive id and a non-blank url;
                            // for example, id 0, or id 7 with a blank url, is dropped by
                            // mapNotNull.
                            if (photoId > 0 && url.isNotBlank()) DailyReceivingPhoto(photoId, url) else null
                        } ?: emptyList(),
                    )
                } ?: emptyList(),
            )
        } ?: emptyList(),
    )
}

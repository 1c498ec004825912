/*
 * Holds one queued receiving entry and converts it to and from a JSON object with snake_case keys.
 * toJson writes every field, and fromJson reads the same keys back, so the pair round-trips a
 * value, except that a manualCbm of zero or less comes back null. The request ids, the customer
 * and shipment ids and the status are carried as plain fields, and nothing here changes them.
 */
package com.ixvolix.cargo.core

import org.json.JSONArray
import org.json.JSONObject

data class QueuedReceiving(
    val id: String,
    val ownerId: Int,
    val apiBase: String,
    val name: String,
    val phone: String,
    val description: String,
    val itemType: String,
    val categoryId: Int,
    val manualCbm: Double?,
    val selectedCustomerId: Int,
    val allowNewSameName: Boolean,
    val photoNames: List<String>,
    val createdAt: Long,
    val customerRequestId: String,
    val shipmentRequestId: String,
    val itemRequestId: String,
    val customerId: Int = 0,
    val shipmentId: Int = 0,
    val status: String = "queued",
    val error: String = "",
) {
    /**
     * Writes a missing manualCbm as JSONObject.NULL, so the key is always present and fromJson's
     * isNull check maps it back to null.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("owner_id", ownerId)
            .put("api_base", apiBase)
            .put("name", name)
            .put("phone", phone)
            .put("description", description)
            .put("item_type", itemType)
            .put("category_id", categoryId)
            .put("manual_cbm", manualCbm ?: JSONObject.NULL)
            .put("selected_customer_id", selectedCustomerId)
            .put("allow_new_same_name", allowNewSameName)
            .put("photos", JSONArray(photoNames))
            .put("created_at", createdAt)
            .put("customer_request_id", customerRequestId)
            .put("shipment_request_id", shipmentRequestId)
            .put("item_request_id", itemRequestId)
            .put("customer_id", customerId)
            .put("shipment_id", shipmentId)
            .put("status", status)
            .put("error", error)
    }

    companion object {
        /**
         * Keys read with getString, getInt or getLong must be present, or a JSONException is
         * thrown. The rest fall back to defaults: "general" for item_type, "queued" for status,
         * and 0, false or empty text elsewhere.
         */
        fun fromJson(json: JSONObject): QueuedReceiving {
            // A missing photos array gives an empty photoNames list, and each element is read with
            // getString.
            val photos = json.optJSONArray("photos")
            return QueuedReceiving(
                id = json.getString("id"),
                ownerId = json.getInt("owner_id"),
                apiBase = json.getString("api_base"),
                name = json.getString("name"),
                phone = json.getString("phone"),
                description = json.optString("description"),
                itemType = json.optString("item_type", "general"),
                categoryId = json.optInt("category_id"),
                manualCbm = if (json.isNull("manual_cbm")) {
                    null
                } else {
                    // isNull is also true when the key is absent. Otherwise a value such as 0.0,
                    // -1.5 or non-numeric text (read as NaN) becomes null.
                    json.optDouble("manual_cbm").takeIf { it.isFinite() && it > 0.0 }
                },
                selectedCustomerId = json.optInt("selected_customer_id"),
                allowNewSameName = json.optBoolean("allow_new_same_name"),
                photoNames = photos?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty(),
                createdAt = json.getLong("created_at"),
                customerRequestId = json.getString("customer_request_id"),
                shipmentRequestId = json.getString("shipment_request_id"),
                itemRequestId = json.getString("item_request_id"),
                customerId = json.optInt("customer_id"),
                shipmentId = json.optInt("shipment_id"),
                status = json.optString("status", "queued"),
                error = json.optString("error"),
            )
        }
    }
}

/*
 * Wraps an HTTP status with its parsed JSON body and reads typed lists and a shipment detail out
 * of it. Each list reader takes one named array, converts its objects, and returns an empty list
 * when the array is absent.
 */
package com.ixvolix.cargo.core

import org.json.JSONObject

data class ApiResponse(val status: Int, val json: JSONObject, private val fallbackError: String = "") {
    /**
     * Needs a 2xx status and an "ok" flag that isn't false; a missing flag counts as true, so 200
     * with {"ok":false} fails.
     */
    val ok: Boolean get() = (status in 200..299) && json.optBoolean("ok", true)
    /**
     * A missing or blank "error" falls back to fallbackError.
     */
    val error: String get() = json.optString("error").ifBlank { fallbackError }
}

// Readers of the list and detail envelopes, built on the mappers in JsonMappers.kt.
fun ApiResponse.mapAgencies(): List<Agency> = json.optJSONArray("agencies")?.objects()?.map { it.toAgency() }.orEmpty()
fun ApiResponse.mapCustomers(): List<Customer> = json.optJSONArray("customers")?.objects()?.map { it.toCustomer() }.orEmpty()
fun ApiResponse.mapShipments(): List<Shipment> = json.optJSONArray("shipments")?.objects()?.map { it.toShipment() }.orEmpty()
fun ApiResponse.mapContainers(): List<ContainerInfo> = json.optJSONArray("containers")?.objects()?.map { it.toContainerInfo() }.orEmpty()
fun ApiResponse.parseStorageLocations(): List<StorageLocation> = json.optJSONArray("locations")?.objects()?.map { it.toStorageLocation() }.orEmpty()

// Null when the reply has no "shipment" object.
fun ApiResponse.parseShipmentDetail(): ShipmentDetail? {
    val shipment = json.optJSONObject("shipment")?.toShipment() ?: return null
    // Absent arrays become empty lists, absent financials and delivery state become default
    // instances, and a missing manifest_url yields optString's empty string.
    return ShipmentDetail(
        shipment = shipment,
        items = json.optJSONArray("items")?.objects()?.map { it.toItem() }.orEmpty(),
        invoices = json.optJSONArray("invoices")?.objects()?.map { it.toInvoice() }.orEmpty(),
        payments = json.optJSONArray("payments")?.objects()?.map { it.toPayment() }.orEmpty(),
        financials = json.optJSONObject("financials")?.toFinancials() ?: Financials(),
        deliveryState = json.optJSONObject("delivery_state")?.toDeliveryState() ?: DeliveryState(),
        manifestUrl = json.optString("manifest_url")
    )
}

package com.ixvolix.cargo.core

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AmbCargoRepository(private val api: ApiClient) {

    suspend fun createInvoice(
        shipmentId: Int,
        rate: Double,
        fees: Double,
        taxes: Double,
        currency: String,
    ): ApiResult<String> {
        val resp = api.postJson(
            "shipments/$shipmentId/invoice",
            JSONObject()
                .put("rate", rate)
                .put("fees", fees)
                .put("taxes", taxes)
                .put("currency", currency),
        )
        return if (resp.ok) ApiResult(resp.json.optString("url")) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun cbmRates(): ApiResult<List<CbmRate>> {
        val resp = api.get("cbm-rates")
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // A missing "rates" array counts as success with an empty list.
        val items = resp.json.optJSONArray("rates")?.objects()?.map { it.toCbmRate() }.orEmpty()
        return ApiResult(items)
    }

    suspend fun receivePayment(invoiceId: Int, amount: Double, method: String, notes: String): ApiResult<Double> {
        val resp = api.postJson(
            "payments",
            JSONObject()
                .put("invoice_id", invoiceId)
                .put("amount", amount)
                .put("method", method)
                .put("notes", notes),
        )
        // With org.json, a missing "balance" gives NaN, not 0.
        return if (resp.ok) ApiResult(resp.json.optDouble("balance")) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun unload(shipmentId: Int, codes: List<String>): ApiResult<Boolean> {
        val resp = api.postJson("shipments/$shipmentId/unload", JSONObject().put("scanned_codes", JSONArray(codes)))
        return if (resp.ok) ApiResult(true) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun scan(code: String): ApiResult<ScanLookup> {
        // URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F"; a code
        // containing a slash still stays in a single path segment.
        val encoded = URLEncoder.encode(code, "UTF-8")
        val resp = api.get("scan/$encoded", forceRefresh = true)
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // The payload may come wrapped in "data" or sit at the top level, so both shapes are
        // accepted.
        val obj = resp.json.optJSONObject("data") ?: resp.json
        val type = obj.optString("type")
        // The scanned object may be keyed as "item" or as "package".
        val itemObj = obj.optJSONObject("item") ?: obj.optJSONObject("package")
        val photos = obj.optJSONArray("photos")?.strings().orEmpty()
        // The shipment may be at the top level or nested inside the item.
        val shipmentObj = obj.optJSONObject("shipment") ?: itemObj?.optJSONObject("shipment")
        var item = itemObj?.toItem(photos)
        // If neither source has a positive id, the raw "shipment_id" value is used as it is.
        if (item != null && item.shipmentId <= 0) {
            // Fall back to the shipment reference when the item carries no shipment id of its own
            val shipmentId = shipmentObj?.i("id")?.takeIf { it > 0 } ?: obj.i("shipment_id")
            item = item.copy(shipmentId = shipmentId)
        }
        return ApiResult(
            ScanLookup(
                type = type,
                item = item,
                shipment = shipmentObj?.toShipment(),
                photos = photos,
                financials = obj.optJSONObject("financials")?.toFinancials() ?: Financials(),
            ),
        )
    }

    suspend fun storageLocations(forceRefresh: Boolean = false): ApiResult<List<StorageLocation>> {
        val resp = api.get("storage/locations", forceRefresh = forceRefresh)
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // Parsing runs on the Default dispatcher so a long location list does not block the
        // caller's thread.
        val rows = withContext(Dispatchers.Default) { resp.parseStorageLocations() }
        return ApiResult(rememberData("storageLocations", rows))
    }

}

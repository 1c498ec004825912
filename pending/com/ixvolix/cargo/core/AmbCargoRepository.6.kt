package com.ixvolix.cargo.core

import com.ixvolix.cargo.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each "package_details" entry becomes its own Shipment with packageCount 1, taking origin,
 * destination, status and date from the parent. A missing array gives an empty list. The date uses
 * "created_at", then "timestamp", then "".
 */
private fun parseShipment(item: JSONObject): Shipment = Shipment(
    item.getInt("id"),
    item.getString("tracking"),
    item.getString("customer_name"),
    item.getString("origin"),
    item.getString("destination"),
    item.getString("status"),
    item.optString("created_at", item.optString("timestamp", "")),
    item.optInt("packages", 0),
    item.optDouble("weight", 0.0),
    item.optJSONArray("package_details")?.mapObjects { packageItem ->
        Shipment(
            id = packageItem.getInt("id"),
            tracking = packageItem.getString("tracking"),
            customerName = packageItem.optString("customer_name", packageItem.getString("tracking")),
            origin = item.getString("origin"),
            destination = item.getString("destination"),
            status = item.getString("status"),
            createdAt = item.optString("created_at", item.optString("timestamp", "")),
            packageCount = 1,
            weight = packageItem.optDouble("weight", 0.0)
        )
    }.orEmpty()
)

/**
 * Returns null when the response has no "shipment" object, so the caller can report not-found
 * rather than throw.
 */
private fun parseShipmentDetail(response: ApiResponse): ShipmentDetail? =
    response.json.optJSONObject("shipment")?.let { shipmentItem ->
        ShipmentDetail(
            shipmentItem.getInt("id"),
            shipmentItem.getString("tracking"),
            shipmentItem.getString("customer_name"),
            shipmentItem.getString("origin"),
            shipmentItem.getString("destination"),
            shipmentItem.getString("status"),
            shipmentItem.optString("created_at", shipmentItem.optString("timestamp", "")),
            shipmentItem.optDouble("weight", 0.0),
            shipmentItem.optInt("container_id", 0).takeIf { it != 0 },
            shipmentItem.optString("container_tracking").takeIf { it.isNotBlank() && it != "null" },
            response.json.optJSONArray("packages").orEmpty().mapObjects {
                // Packages carry no status of their own here, so each takes the shipment's status.
                Package(
                    id = it.getInt("id"),
                    tracking = it.getString("tracking"),
                    customerName = it.optString("customer_name", it.getString("tracking")),
                    weight = it.optDouble("weight", 0.0),
                    status = shipmentItem.getString("status"),
                    type = "package"
                )
            }
        )
    }

class AmbCargoRepository(private val session: SessionStore, private val api: ApiClient) {
    /**
     * Volatile because writes happen in coroutines that may run on different threads.
     */
    @Volatile private var cachedDashboardHome: DashboardHomeCache? = null

    suspend fun unloadPackageByScan(containerId: Int, rawCode: String): ApiResult<String> {
        // A code that is blank after trimming is rejected before any network call.
        val code = rawCode.trim()
        if (code.isBlank()) return ApiResult(error = session.text(R.string.container_load_scan_first))
        val response = api.postJson("containers/$containerId/scan-unload", JSONObject().put("code", code))
        // The server's message is preferred. The fixed text is used only when it is blank.
        return if (response.ok) ApiResult(data = response.json.optString("message").ifBlank { "Package unloading verified" })
        else ApiResult(error = response.json.optString("message").ifBlank { response.error }, status = response.status)
    }

    suspend fun completeContainerUnloading(containerId: Int): ApiResult<String> {
        val response = api.postJson("containers/$containerId/complete-arrival", JSONObject())
        return if (response.ok) ApiResult(data = response.json.optString("message").ifBlank { "Unloading completed" })
        else ApiResult(error = response.json.optString("message").ifBlank { response.error }, status = response.status)
    }

    suspend fun updateContainerStatus(id: Int, status: String): ApiResult<Boolean> {
        val response = api.postJson("containers/$id/status", JSONObject().put("status", status))
        return if (response.ok) ApiResult(data = true) else ApiResult(error = response.error, status = response.status)
    }

    suspend fun recentReceivedPackages(forceRefresh: Boolean = false): ApiResult<List<RecentReceivedPackage>> {
        val response = api.get("receiving/recent", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // Parsing runs on the Default dispatcher to keep large lists off the caller's thread.
        val items = withContext(Dispatchers.Default) {
            response.json.optJSONArray("packages").orEmpty().mapObjects {
                RecentReceivedPackage(
                    id = it.getInt("id"),
                    tracking = it.getString("tracking"),
                    customerName = it.optString("customer_name", it.getString("tracking")),
                    weight = it.optDouble("weight", 0.0),
                    entityLabel = it.optString("entity_label", "Package"),
                    destination = it.optString("destination", ""),
                    lastUpdated = it.optString("last_updated", "")
                )
            }
        }
        return ApiResult(data = rememberData("recentReceiving", items))
    }

    suspend fun shipments(q: String = "", receivingOnly: Boolean = false, forceRefresh: Boolean = false): ApiResult<List<Shipment>> {
        val params = buildMap {
            if (q.isNotBlank()) put("q", q)
            if (receivingOnly) put("receiving_only", "1")
        }
        val response = api.get("shipments", params, forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) {
            response.json.optJSONArray("shipments").orEmpty().mapObjects { item -> parseShipment(item) }
        }
        // An unfiltered list also refreshes the shipments held for the dashboard.
        if (!receivingOnly && q.isBlank()) {
            // Only the shipments field is replaced; the other dashboard fields are kept.
            cachedDashboardHome = dashboardHomeCache().copy(shipments = list)
        }
        // The key holds both filters, so a search or receiving-only list is stored apart from the
        // plain list, which uses "shipments::false".
        return ApiResult(data = rememberData("shipments:$q:$receivingOnly", list))
    }

    suspend fun shipment(id: Int, forceRefresh: Boolean = false): ApiResult<ShipmentDetail> {
        val response = api.get("shipments/$id", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val detail = withContext(Dispatchers.Default) { parseShipmentDetail(response) }
        // A missing shipment object gives an error with no status code.
        return detail?.let { ApiResult(data = rememberData("shipment:$id", it)) }
            ?: ApiResult(error = session.text(R.string.shipment_not_found))
    }
}

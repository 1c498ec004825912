package com.ixvolix.cargo.core

import android.content.Context
import com.ixvolix.cargo.R
import com.ixvolix.cargo.util.cargoImageMime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(
    private val context: Context,
) {
    internal val session = SessionStore(context)
    /**
     * The lambdas read the session on each call, so a changed base URL or token applies to later
     * requests without rebuilding the client.
     */
    private val directApi = ApiClient(
        baseUrlProvider = { session.apiBase },
        tokenProvider = { session.token },
    )
    private val api = directApi

    @Volatile
    internal var cachedDashboardHome: DashboardHomeCache? = null

    suspend fun createContainer(
        code: String,
        containerNumber: String,
        carrierType: String,
        sizeFt: Int,
        warningCbm: Double,
        targetCbm: Double,
        maxCbm: Double,
        cbmRate: Double?,
        color: String,
        symbol: String,
        shippingDate: String,
        originAgencyId: Int,
        destinationAgencyId: Int,
    ): ApiResult<Int> {
        val body = JSONObject()
            .put("code", code)
            .put("container_number", containerNumber)
            .put("carrier_type", carrierType)
            .put("size_ft", sizeFt)
            .put("warning_cbm", warningCbm)
            .put("target_cbm", targetCbm)
            .put("max_cbm", maxCbm)
            .put("color", color)
            .put("symbol", symbol)
            .put("shipping_date", shippingDate)
            .put("origin_agency_id", originAgencyId)
            .put("destination_agency_id", destinationAgencyId)
        // With no rate, the key is left out of the body instead of being sent as null.
        if (cbmRate != null) body.put("cbm_rate", cbmRate)
        val result = api.postJson("containers", body)
        // optInt yields 0 when the response has no usable "id".
        return if (result.ok) ApiResult(result.json.optInt("id")) else ApiResult(error = result.error, status = result.status)
    }

    suspend fun container(id: Int, forceRefresh: Boolean = false): ApiResult<Pair<ContainerInfo, List<Shipment>>> {
        val result = api.get("containers/$id", forceRefresh = forceRefresh)
        // Every failure, network errors included, is reported as "container not found", and the
        // HTTP status is dropped, unlike containerWorkspace.
        if (!result.ok) return ApiResult(error = session.text(R.string.container_not_found))
        val base = result.json.optJSONObject("container")?.toContainerInfo() ?: return ApiResult(error = session.text(R.string.container_not_found))
        val metrics = result.json.optJSONObject("metrics")
        // A loaded_cbm of exactly 0.0 falls back to occupied_cbm, so an unloaded container can
        // still show occupied volume. The other metrics replace the container's own values
        // whenever the metrics object is present.
        val merged = if (metrics == null) base else base.copy(
            occupiedCbm = metrics.d("loaded_cbm").takeIf { it != 0.0 } ?: metrics.d("occupied_cbm"),
            remainingCbm = metrics.d("remaining_cbm"),
            occupancyPercent = metrics.d("occupancy_percent"),
            revenue = metrics.d("revenue"),
            effectiveRate = metrics.d("effective_rate"),
        )
        // Shipment parsing runs off the caller's dispatcher
        val shipments = withContext(Dispatchers.Default) {
            result.json.optJSONArray("shipments")?.objects()?.map { it.toShipment() } ?: emptyList()
        }
        // Adds or replaces only this container's shipment list in the dashboard cache, keyed by
        // id. Entries for other containers are kept.
        cachedDashboardHome = dashboardHomeCache().copy(
            containerShipments = dashboardHomeCache().containerShipments + (id to shipments),
        )
        return ApiResult(rememberData("container:$id", merged to shipments))
    }

    suspend fun containerWorkspace(id: Int, forceRefresh: Boolean = false): ApiResult<ContainerWorkspace> {
        val result = api.get("containers/$id", forceRefresh = forceRefresh)
        if (!result.ok) return ApiResult(error = result.error, status = result.status)
        val baseContainer = result.json.optJSONObject("container")?.toContainerInfo()
            ?: return ApiResult(error = session.text(R.string.container_not_found))
        val metrics = result.json.optJSONObject("metrics")
        val container = if (metrics == null) baseContainer else baseContainer.copy(
            occupiedCbm = metrics.d("loaded_cbm").takeIf { it != 0.0 } ?: metrics.d("occupied_cbm"),
            remainingCbm = metrics.d("remaining_cbm"),
            occupancyPercent = metrics.d("occupancy_percent"),
            revenue = metrics.d("revenue"),
            effectiveRate = metrics.d("effective_rate"),
        )
        val shipments = result.json.optJSONArray("shipments")?.objects()?.map { it.toShipment() } ?: emptyList()
        val items = result.json.optJSONArray("packages")?.objects()?.map { it.toItem() } ?: emptyList()
        val workspace = ContainerWorkspace(
            container = container,
            shipments = shipments,
            items = items,
            manifestUrl = result.json.optString("manifest_url"),
        )
        // Stored under the same key container() uses, so both callers see the same container and
        // shipments.
        rememberData("container:$id", container to shipments)
        return ApiResult(rememberData("container-workspace:$id", workspace))
    }

    fun peekContainerWorkspace(id: Int): ContainerWorkspace? =
        peek("container-workspace:$id")

    suspend fun completeContainerLoading(id: Int, seal: String, closurePhoto: File?): ApiResult<String> {
        // Without a photo, the file list is empty and only the seal number is posted.
        val parts = listOfNotNull(
            closurePhoto?.let { UploadPart("closure_photo", it, cargoImageMime(it)) },
        )
        val result = api.postMultipart(
            "containers/$id/close",
            fields = mapOf("seal_number" to seal),
            files = parts,
        )
        return if (result.ok) {
            ApiResult(result.json.optString("message").ifBlank { "Container in transit" })
        } else {
            // The server's message takes priority over the transport error text.
            ApiResult(error = result.json.optString("message").ifBlank { result.error }, status = result.status)
        }
    }

}

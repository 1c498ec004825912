package com.ixvolix.cargo.core

import com.ixvolix.cargo.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(private val session: SessionStore) {
    private val api = ApiClient(session)

    suspend fun publicTrack(q: String): ApiResult<List<PublicTrackingResult>> {
        val r = api.get("track", mapOf("q" to q), authenticated = false)
        if (!r.ok) return ApiResult(error = r.error, status = r.status)
        // Older responses list the matches under "shipments" instead of "results".
        val list = (r.json.optJSONArray("results")?.objects() ?: r.json.optJSONArray("shipments")?.objects())?.map {
            it.toPublicTrackingResult()
        }.orEmpty()
        return ApiResult(list)
    }
    suspend fun myShipments(forceRefresh: Boolean = false): ApiResult<List<Shipment>> {
        val r = api.get("my/shipments", forceRefresh = forceRefresh)
        if (!r.ok) return ApiResult(error = r.error, status = r.status)
        return ApiResult(rememberData("myShipments", withContext(Dispatchers.Default) { r.parseShipments() }))
    }
    suspend fun myShipment(id: Int, forceRefresh: Boolean = false): ApiResult<ShipmentDetail> {
        val r = api.get("my/shipments/$id", forceRefresh = forceRefresh)
        if (!r.ok) return ApiResult(error = r.error, status = r.status)
        val parsed = withContext(Dispatchers.Default) { r.parseShipmentDetail() }
        // A reply that parses to null becomes a not-found error with no status.
        return if (parsed != null) ApiResult(rememberData("myShipment:$id", parsed))
        else ApiResult(error = session.text(R.string.shipment_not_found))
    }
    suspend fun syncBonReceiptSettings(force: Boolean = false): ApiResult<BonReceiptSettings> {
        val local = BonReceiptSettingsStore.current(session.appContext)
        // With no token, or no check due, the cached settings are returned without a request.
        if (session.token.isNullOrBlank() || !BonReceiptSettingsStore.needsCheck(session.appContext, force)) {
            return ApiResult(local)
        }
        val current = BonReceiptSettingsStore.version(session.appContext)
        // Sends the cached version so the server can reply "unchanged" instead of a full payload.
        val response = api.get("bon-receipt-settings", mapOf("version" to current.toString()), forceRefresh = true)
        // On failure the cached settings are still returned, together with the error and status.
        if (!response.ok) return ApiResult(local, response.error, response.status)
        val root = response.json
        // Marking the check records that the server confirmed the cached settings, so they are
        // read back from the store rather than from this response.
        if (root.optBoolean("unchanged", false)) {
            BonReceiptSettingsStore.markChecked(session.appContext)
            return ApiResult(BonReceiptSettingsStore.current(session.appContext))
        }
        val payload = root.optJSONObject("settings") ?: return ApiResult(local, "Invalid receipt settings")
        val settings = BonReceiptSettings.fromJson(payload)
        // A missing version is stored as 0.
        val remoteVersion = root.optLong("version", 0)
        BonReceiptSettingsStore.cacheLogo(session.appContext, settings.logo_url)
        BonReceiptSettingsStore.save(session.appContext, settings, remoteVersion)
        return ApiResult(settings)
    }
    suspend fun saveBonReceiptSettings(updated: BonReceiptSettings): ApiResult<BonReceiptSettings> {
        val role = session.user?.role
        // A null user fails this check, like any role outside these four.
        if (role != "system_admin" && role !in setOf("admin", "super_admin", "administrator")) return ApiResult(error = "Administrator access required")
        val body = JSONObject()
            .put("version", BonReceiptSettingsStore.version(session.appContext))
            .put("settings", updated.asJson())
        val response = api.postJson("bon-receipt-settings", body)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // If the reply carries no "settings" object, the values just sent are treated as saved.
        val saved = BonReceiptSettings.fromJson(response.json.optJSONObject("settings") ?: updated.asJson())
        BonReceiptSettingsStore.cacheLogo(session.appContext, saved.logo_url)
        BonReceiptSettingsStore.save(session.appContext, saved, response.json.optLong("version", 0))
        return ApiResult(saved)
    }
}

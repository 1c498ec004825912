package com.ixvolix.cargo.core

import android.content.Context
import android.net.Uri
import com.ixvolix.cargo.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(context: Context) {
    private val session = SessionStore(context)
    private val api = ApiClient(context, session)
    @Volatile private var cachedDashboardHome: DashboardHomeCache? = null
    /**
     * The role check runs before any file or network work; a missing user or role fails it.
     */
    suspend fun uploadBonLogo(uri: Uri): ApiResult<BonReceiptSettings> { val allowed = setOf("system_admin", "admin", "super_admin", "administrator"); if (session.user?.role !in allowed) return ApiResult(null, "Administrator access required"); return withContext(Dispatchers.IO) {
        // The picked image is copied to a temp file first; it is removed however the upload ends
        val file = File.createTempFile("bon_logo_", ".png", session.appContext.cacheDir)
        try {
            // A null type from the resolver becomes empty and is rejected like any non-PNG/JPEG
            // type.
            val mime = session.appContext.contentResolver.getType(uri).orEmpty(); if (mime !in setOf("image/png", "image/jpeg")) return@withContext ApiResult(null, "PNG or JPEG required")
            // The limit is checked on bytes actually read, before each write, so an oversized
            // image is rejected without writing past 2,000,000 bytes; the finally block removes
            // the partial file.
            session.appContext.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> var total = 0; val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; total += count; if (total > 2_000_000) return@withContext ApiResult(null, "Logo exceeds 2 MB"); output.write(buffer, 0, count) } } } ?: return@withContext ApiResult(null, "Cannot open logo")
            val response = api.postMultipart("bon-receipt-settings/logo", emptyMap(), listOf(UploadPart("logo", file, mime)))
            if (!response.ok) return@withContext ApiResult(null, response.error, response.status)
            val settings = BonReceiptSettings.fromJson(response.json.optJSONObject("settings") ?: JSONObject())
            BonReceiptSettingsStore.cacheLogo(session.appContext, settings.logo_url); BonReceiptSettingsStore.save(session.appContext, settings, response.json.optLong("version", 0))
            ApiResult(settings)
        } finally { file.delete() }
    } }

    /**
     * A failed server logout is ignored so local data and the session are always cleared.
     */
    suspend fun logout() { runCatching { api.postJson("logout", JSONObject()) }; clearLocalData(); session.clear() }
    /**
     * The stored user is replaced only when the response holds a user object.
     */
    suspend fun me(): ApiResult<AmbUser> { val r = api.get("me"); if (!r.ok) return ApiResult(null, r.error, r.status); val u = r.json.optJSONObject("user")?.toUser(); if (u != null) { session.user = u; return ApiResult(u) }; return ApiResult(null, session.text(R.string.invalid_user_response)) }
    /**
     * The cached home data is updated only after a successful response.
     */
    suspend fun dashboard(forceRefresh: Boolean = false): ApiResult<DashboardStats> { val r = api.get("dashboard", forceRefresh = forceRefresh); if (!r.ok) return ApiResult(null, r.error, r.status); val s = r.json.optJSONObject("stats") ?: JSONObject(); val stats = DashboardStats(s.i("shipments_today"), s.d("cbm_today"), s.d("payments_today"), s.d("outstanding"), s.i("storage_items")); cachedDashboardHome = dashboardHomeCache().copy(stats); return ApiResult(stats) }

}

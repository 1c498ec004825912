/*
 * Sits between the app's screens and ApiClient for a cargo service: each suspending method builds
 * a request, checks the result, parses the JSON into model objects and returns an ApiResult that
 * carries either a value or an error text and status. Parsed lists and details are also kept in an
 * in-memory snapshot map under keys such as "shipment:42", so screens can show the last copy
 * through the peek functions before a reload finishes. ApiClient reports each server mutation path
 * back through onServerMutation, which drops every snapshot whose key starts with one of the
 * prefixes listed for that path and marks the dashboard cache stale. Separately, visit times per
 * shipment live in per-user SharedPreferences, and a counter flow is bumped on each visit so
 * listeners can re-sort. Login clears all local data before storing the new token, and logout
 * clears it before wiping the session.
 */
package com.ixvolix.cargo.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.ixvolix.cargo.R
import com.ixvolix.cargo.util.cargoImageMime
import com.ixvolix.cargo.util.prepareCargoImageForUpload
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All requests, preference files and localized texts go through the given session; login,
 * registration and me() write its user and token.
 */
class AmbCargoRepository(private val session: SessionStore) {

    // Server mutations reported by the client invalidate the matching screen snapshots.
    private val api = ApiClient(session) { path -> onServerMutation(path) }

    /**
     * Only the change of this counter matters: it goes up by one per recorded visit so collectors
     * of recentVersion recompute their ordering.
     */
    private val _recentVersion = MutableStateFlow(0L)
    val recentVersion: StateFlow<Long> = _recentVersion
    @Volatile internal var cachedDashboardHome = DashboardHomeCache()
    /**
     * Values of different types share this map, so each key prefix must always be written with the
     * same type that its peek function reads back.
     */
    private val screenSnapshots = ConcurrentHashMap<String, Any>()

    /**
     * Re-resolved on every access, so after a user switch visits land in that user's file, e.g.
     * user 17 uses "amb_recent_shipments_17"; with no user the file ends in 0.
     */
    private val recentPrefs: SharedPreferences
        get() = session.appContext.getSharedPreferences(
            "amb_recent_shipments_${session.user?.id ?: 0}",
            Context.MODE_PRIVATE
        )

    /**
     * Ids of zero or below are ignored; apply() writes the time in the background, and the version
     * bump after it tells observers to re-read.
     */
    fun markShipmentVisited(id: Int) {
        if (id <= 0) return
        val now = System.currentTimeMillis()
        recentPrefs.edit().putLong("visited_$id", now).apply()
        _recentVersion.value = _recentVersion.value + 1
    }

    // Latest of the local visit time and the server's update (or creation) time.
    fun shipmentActivityMillis(shipment: Shipment): Long {
        val visited = recentPrefs.getLong("visited_${shipment.id}", 0L)
        // A blank updatedAt falls back to createdAt; an empty or unparseable string yields 0, so
        // only the visit time counts. The pattern has no zone, so the device's default time zone
        // is used, and a new formatter is built per call.
        val server = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(shipment.updatedAt.ifBlank { shipment.createdAt })?.time ?: 0L
        }.getOrDefault(0L)
        // Example: visited 5_000 and server 3_000 gives 5_000; with no visit it gives 3_000.
        return maxOf(visited, server)
    }

    val changes: StateFlow<Long>
        get() = api.changes

    /**
     * The cast checks only the runtime class because generics are erased, so a list of another
     * element type would pass; a value of a different class comes back as null, the same as a
     * missing key.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> peek(key: String): T? = screenSnapshots[key] as? T

    /**
     * Overwrites any earlier entry under the key and returns the value unchanged, so loaders can
     * wrap their result inline.
     */
    internal fun <T> rememberData(key: String, value: T): T {
        screenSnapshots[key] = value as Any
        return value
    }

    // Drops cached snapshots whose keys start with a prefix affected by the mutated path.
    private fun onServerMutation(path: String) {
        // Branch order matters: "containers/5" takes the first branch and only the exact path
        // "containers" takes the second. Prefixes are not tied to an id, so "shipments/42/quote"
        // drops every "shipment:" entry, not just 42. "customer:" does not match "customers:"
        // keys, while "customers" paths use startsWith and so cover both list and detail calls.
        val affected = when {
            path.startsWith("containers/") -> listOf("container:", "container-workspace:", "containers", "shipments:", "shipment:", "myShipment:")
            path == "containers" -> listOf("containers")
            path.startsWith("shipments/") -> listOf("shipment:", "shipments:", "container:", "container-workspace:", "containers", "customer:", "myShipment:", "myShipments")
            path == "shipments" -> listOf("shipments:", "customer:", "myShipments")
            path.startsWith("customers") -> listOf("customers:", "customer:")
            path.startsWith("payments") -> listOf("shipment:", "customer:", "myShipment:")
            path.startsWith("delivery") -> listOf("shipment:", "container:", "container-workspace:", "shipments:")
            path.startsWith("storage") -> listOf("storageLocations", "shipment:")
            else -> emptyList()
        }
        if (affected.isNotEmpty()) {
            // Removing through the keys view removes the entries from the map itself.
            screenSnapshots.keys.removeAll { key -> affected.any { key.startsWith(it) } }
        }
        // Every other path, including those with no matching snapshot prefix, zeroes only the
        // fetch time, so the dashboard keeps its data for display but counts as stale.
        if (path != "login" && path != "logout") {
            cachedDashboardHome = cachedDashboardHome.copy(fetchedAtMillis = 0L)
        }
    }

    suspend fun restorePreviouslyViewedData() {
        // Entries are parsed by the extension in RestorePreviouslyViewedData.kt.
        restorePreviouslyViewedData(api.restoreCache())
    }

    /**
     * Used by login before the new token is stored and by logout before the session is cleared;
     * the per-user recent-visit preference files are left untouched.
     */
    suspend fun clearLocalData() {
        screenSnapshots.clear()
        cachedDashboardHome = DashboardHomeCache()
        api.clearPrivateCache()
    }

    /**
     * Each peek reads the key its loader writes and returns null until that loader has succeeded
     * once or after a mutation evicted the entry; the query goes into the key verbatim, so "abc"
     * and " abc" are separate entries.
     */
    fun peekCustomers(query: String = ""): List<Customer>? = peek("customers:${query}")

    /**
     * The loader stores Pair<Customer, List<Shipment>>; reading it as Pair<Customer?, ...> works
     * because the cast only checks Pair.
     */
    fun peekCustomer(id: Int): Pair<Customer?, List<Shipment>>? = peek("customer:$id")

    fun peekContainers(): List<ContainerInfo>? = peek("containers")

    fun peekContainer(id: Int): Pair<ContainerInfo?, List<Shipment>>? = peek("container:$id")

    /**
     * Matches the key written by shipments(): a query "Ali" with receivingOnly true reads
     * "shipments:Ali:true", the default call reads "shipments::false".
     */
    fun peekShipments(query: String = "", receivingOnly: Boolean = false): List<Shipment>? = peek("shipments:${query}:$receivingOnly")

    fun peekShipment(id: Int): ShipmentDetail? = peek("shipment:$id")

    fun peekMyShipments(): List<Shipment>? = peek("myShipments")

    fun peekMyShipment(id: Int): ShipmentDetail? = peek("myShipment:$id")

    fun peekStorageLocations(): List<StorageLocation>? = peek("storageLocations")

    /**
     * Filled only by recentReceivedPackages(); no mutation prefix covers "recentReceiving", so it
     * stays until overwritten or cleared.
     */
    fun peekRecentReceivedPackages(): List<RecentReceivedPackage>? = peek("recentReceiving")

    fun dashboardHomeCache(): DashboardHomeCache = cachedDashboardHome

    /**
     * Stamps the current time; onServerMutation sets it back to 0 after any mutation other than
     * login or logout.
     */
    fun markDashboardHomeCacheFresh() {
        cachedDashboardHome = dashboardHomeCache().copy(fetchedAtMillis = System.currentTimeMillis())
    }

    /**
     * The base URL is stored before the request so the login goes to that server, and it stays set
     * even when the login fails.
     */
    suspend fun login(apiBase: String, username: String, password: String, deviceName: String): ApiResult<AmbUser> {
        session.apiBase = apiBase

        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device_name", deviceName)

        val result = api.postJson("login", body, authenticated = false)
        // Failures keep the HTTP status so callers can tell, say, a 401 from a network error.
        if (!result.ok) return ApiResult(null, result.error, result.status)

        // optString yields an empty string when "token" is absent, and that value is stored as is.
        val token = result.json.optString("token")
        val userJson = result.json.optJSONObject("user")
            ?: return ApiResult(null, session.text(R.string.invalid_login_response))
        val user = userJson.toUser()

        // Local caches are cleared before the new token and user are stored, so no snapshot of a
        // previous account survives; a non-blank api_base in the response then replaces the base
        // set above.
        clearLocalData()
        session.token = token
        session.user = user
        val refreshedApiBase = result.json.optString("api_base").takeIf { it.isNotBlank() }
        if (refreshedApiBase != null) session.apiBase = refreshedApiBase
        return ApiResult(user)
    }

    /**
     * Reuses whatever base URL the session already holds.
     */
    suspend fun login(username: String, password: String, deviceName: String): ApiResult<AmbUser> = login(
        apiBase = session.apiBase,
        username = username,
        password = password,
        deviceName = deviceName
    )

    /**
     * Unlike login, this keeps the existing local caches and stores the token only when it is
     * non-blank, so an earlier token stays in place if the response has none.
     */
    suspend fun registerCustomer(
        fullName: String,
        phone: String,
        email: String,
        password: String,
        address: String,
        city: String,
        country: String,
        language: String,
        deviceName: String
    ): ApiResult<AmbUser> {
        val body = JSONObject()
            .put("full_name", fullName)
            .put("phone", phone)
            .put("email", email)
            .put("password", password)
            .put("address", address)
            .put("city", city)
            .put("country", country)
            .put("preferred_language", language)
            .put("device_name", deviceName)

        val result = api.postJson("register", body, authenticated = false)
        if (!result.ok) return ApiResult(null, result.error, result.status)

        val token = result.json.optString("token")
        val userJson = result.json.optJSONObject("user")
            ?: return ApiResult(null, session.text(R.string.invalid_registration_response))
        val user = userJson.toUser()

        if (token.isNotBlank()) session.token = token
        session.user = user
        return ApiResult(user)
    }

    /**
     * Sent without authentication; a response with neither array is a success with an empty list,
     * not an error.
     */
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
        // Parsing runs on the Default dispatcher and the list is stored under "myShipments", which
        // shipment mutations evict.
        return ApiResult(rememberData("myShipments", withContext(Dispatchers.Default) { r.mapShipments() }))
    }
    suspend fun myShipment(id: Int, forceRefresh: Boolean = false): ApiResult<ShipmentDetail> {
        val r = api.get("my/shipments/$id", forceRefresh = forceRefresh)
        if (!r.ok) return ApiResult(error = r.error, status = r.status)
        val parsed = withContext(Dispatchers.Default) { r.parseShipmentDetail() }
        // A response that parses to null becomes a not-found error with no status and nothing
        // stored.
        return if (parsed != null) ApiResult(rememberData("myShipment:$id", parsed))
        else ApiResult(error = session.text(R.string.shipment_not_found))
    }
    /**
     * Returns the stored settings with no request when the user is logged out or no check is due,
     * unless force makes needsCheck say otherwise.
     */
    suspend fun syncBonReceiptSettings(force: Boolean = false): ApiResult<BonReceiptSettings> {
        val local = BonReceiptSettingsStore.current(session.appContext)
        if (session.token.isNullOrBlank() || !BonReceiptSettingsStore.needsCheck(session.appContext, force)) {
            return ApiResult(local)
        }
        val current = BonReceiptSettingsStore.version(session.appContext)
        // The local version goes with the request; forceRefresh is always true here.
        val response = api.get("bon-receipt-settings", mapOf("version" to current.toString()), forceRefresh = true)
        // On failure the stored settings come back together with the error, so callers still have
        // something to show.
        if (!response.ok) return ApiResult(local, response.error, response.status)
        val root = response.json
        // When the server reports no change, only the check time is recorded and the stored
        // settings are re-read.
        if (root.optBoolean("unchanged", false)) {
            BonReceiptSettingsStore.markChecked(session.appContext)
            return ApiResult(BonReceiptSettingsStore.current(session.appContext))
        }
        val payload = root.optJSONObject("settings") ?: return ApiResult(local, "Invalid receipt settings")
        val settings = BonReceiptSettings.fromJson(payload)
        // A missing version is saved as 0. Example: local version 3, server sends version 4 with
        // settings, so the logo is cached first and then the settings are saved as version 4.
        val remoteVersion = root.optLong("version", 0)
        BonReceiptSettingsStore.cacheLogo(session.appContext, settings.logo_url)
        BonReceiptSettingsStore.save(session.appContext, settings, remoteVersion)
        return ApiResult(settings)
    }
    suspend fun saveBonReceiptSettings(updated: BonReceiptSettings): ApiResult<BonReceiptSettings> {
        val role = session.user?.role
        // The accepted roles are system_admin, admin, super_admin and administrator; any other
        // role, or no user, gets the error with no request sent.
        if (role != "system_admin" && role !in setOf("admin", "super_admin", "administrator")) return ApiResult(error = "Administrator access required")
        val body = JSONObject()
            .put("version", BonReceiptSettingsStore.version(session.appContext))
            .put("settings", updated.asJson())
        val response = api.postJson("bon-receipt-settings", body)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // If the response has no settings object, the submitted settings are parsed back and saved
        // with the response's version, or 0 when it has none.
        val saved = BonReceiptSettings.fromJson(response.json.optJSONObject("settings") ?: updated.asJson())
        BonReceiptSettingsStore.cacheLogo(session.appContext, saved.logo_url)
        BonReceiptSettingsStore.save(session.appContext, saved, response.json.optLong("version", 0))
        return ApiResult(saved)
    }

    /**
     * Same role set as saveBonReceiptSettings; the file work and the upload run on the IO
     * dispatcher.
     */
    suspend fun uploadBonLogo(uri: Uri): ApiResult<BonReceiptSettings> { val allowed = setOf("system_admin", "admin", "super_admin", "administrator"); if (session.user?.role !in allowed) return ApiResult(null, "Administrator access required"); return withContext(Dispatchers.IO) {
        // The picked image is copied to a temp file first; it is removed however the upload ends
        val file = File.createTempFile("bon_logo_", ".png", session.appContext.cacheDir)
        try {
            // The type comes from the content resolver, not the file name; only image/png and
            // image/jpeg pass, and the temp file created above is still removed in finally.
            val mime = session.appContext.contentResolver.getType(uri).orEmpty(); if (mime !in setOf("image/png", "image/jpeg")) return@withContext ApiResult(null, "PNG or JPEG required")
            // Copies in 8192-byte chunks with a running total checked before each write, so a
            // source of 2_000_001 bytes fails on its last chunk; the limit is 2_000_000 bytes, and
            // returning from inside the use blocks still closes both streams. A null stream from
            // openInputStream gives "Cannot open logo".
            session.appContext.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> var total = 0; val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; total += count; if (total > 2_000_000) return@withContext ApiResult(null, "Logo exceeds 2 MB"); output.write(buffer, 0, count) } } } ?: return@withContext ApiResult(null, "Cannot open logo")
            val response = api.postMultipart("bon-receipt-settings/logo", emptyMap(), listOf(UploadPart("logo", file, mime)))
            if (!response.ok) return@withContext ApiResult(null, response.error, response.status)
            // A response without a settings object is parsed from an empty object and saved as
            // such.
            val settings = BonReceiptSettings.fromJson(response.json.optJSONObject("settings") ?: JSONObject())
            BonReceiptSettingsStore.cacheLogo(session.appContext, settings.logo_url); BonReceiptSettingsStore.save(session.appContext, settings, response.json.optLong("version", 0))
            ApiResult(settings)
        } finally { file.delete() }
    } }

    /**
     * Any failure or exception from the server logout is swallowed, so local caches and the
     * session are always cleared afterwards, in that order.
     */
    suspend fun logout() { runCatching { api.postJson("logout", JSONObject()) }; clearLocalData(); session.clear() }
    /**
     * The session user is replaced only when the response holds a parsable user object; otherwise
     * the stored user stays and an invalid-response error is returned.
     */
    suspend fun me(): ApiResult<AmbUser> { val r = api.get("me"); if (!r.ok) return ApiResult(null, r.error, r.status); val user = r.json.optJSONObject("user")?.toUser(); if (user != null) { session.user = user; return ApiResult(user) }; return ApiResult(null, session.text(R.string.invalid_user_response)) }
    /**
     * A missing "stats" object is parsed as an empty one. The stats go into the dashboard cache as
     * the first copy() argument, but fetchedAtMillis is left alone; markDashboardHomeCacheFresh
     * sets it.
     */
    suspend fun dashboard(forceRefresh: Boolean = false): ApiResult<DashboardStats> { val r = api.get("dashboard", forceRefresh = forceRefresh); if (!r.ok) return ApiResult(null, r.error, r.status); val statsObj = r.json.optJSONObject("stats") ?: JSONObject(); val stats = DashboardStats(statsObj.i("shipments_today"), statsObj.d("cbm_today"), statsObj.d("payments_today"), statsObj.d("outstanding"), statsObj.i("storage_items")); cachedDashboardHome = dashboardHomeCache().copy(stats); return ApiResult(stats) }

    // The dashboard's polling loop calls the stats under this name.
    suspend fun dashboardStats(forceRefresh: Boolean = false): ApiResult<DashboardStats> = dashboard(forceRefresh)

    // Suspending calls that load agencies, item categories, customers, a single customer
    // and containers. Agency and container lists also update the dashboard cache.
    suspend fun agencies(forceRefresh: Boolean = false): ApiResult<List<Agency>> {
        // Agencies go into the dashboard cache only; there is no snapshot key or peek function for
        // them.
        val response = api.get("agencies", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) { response.mapAgencies() }
        cachedDashboardHome = dashboardHomeCache().copy(agencies = list)
        return ApiResult(list)
    }

    // GET categories?lang= → { categories: [...] }.
    suspend fun categories(language: String = "en"): ApiResult<List<ItemCategory>> {
        // Neither remembered nor refreshable on demand; a response without the array gives an
        // empty list.
        val response = api.get("categories", mapOf("lang" to language))
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val categories = response.json.optJSONArray("categories")?.let {
            it.objects().map { item -> item.toCategory() }
        }.orEmpty()
        return ApiResult(categories)
    }

    suspend fun customers(q: String = "", forceRefresh: Boolean = false): ApiResult<List<Customer>> {
        // A blank query sends no parameter, but the snapshot key below uses the raw text, so a
        // query of two spaces is stored under "customers:  " while peekCustomers() reads
        // "customers:".
        val response = api.get("customers", if (q.isBlank()) emptyMap() else mapOf("q" to q), forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val key = "customers:$q"
        return ApiResult(rememberData(key, withContext(Dispatchers.Default) { response.mapCustomers() }))
    }

    suspend fun customer(id: Int, forceRefresh: Boolean = false): ApiResult<Pair<Customer, List<Shipment>>> {
        val response = api.get("customers/$id", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // The customer and its shipments come from the same response; without a customer object
        // nothing is stored and a not-found error is returned.
        val customer = response.json.optJSONObject("customer")?.toCustomer() ?: return ApiResult(error = session.text(R.string.customer_not_found))
        return ApiResult(rememberData("customer:$id", customer to withContext(Dispatchers.Default) { response.mapShipments() }))
    }

    /**
     * Each call gets a fresh request id unless the caller passes one, so a retry sends the same
     * request_id only if it reuses the earlier value.
     */
    suspend fun createCustomer(
        fullName: String,
        phone: String,
        email: String,
        address: String,
        city: String,
        country: String,
        language: String,
        requestId: String = UUID.randomUUID().toString(),
    ): ApiResult<Int> {
        val body = JSONObject()
            .put("request_id", requestId)
            .put("full_name", fullName)
            .put("phone", phone)
            .put("email", email)
            .put("address", address)
            .put("city", city)
            .put("country", country)
            .put("preferred_language", language)
        val response = api.postJson("customers", body)
        // optInt yields 0 when the response lacks an id.
        return if (response.ok) ApiResult(response.json.optInt("id")) else ApiResult(error = response.error, status = response.status)
    }

    suspend fun containers(forceRefresh: Boolean = false): ApiResult<List<ContainerInfo>> {
        val response = api.get("containers", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) { response.mapContainers() }
        cachedDashboardHome = dashboardHomeCache().copy(containers = list)
        // The same list feeds both the dashboard cache and the "containers" snapshot.
        return ApiResult(rememberData("containers", list))
    }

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
        // A null rate is left out of the body rather than sent as null.
        if (cbmRate != null) body.put("cbm_rate", cbmRate)
        val result = api.postJson("containers", body)
        return if (result.ok) ApiResult(result.json.optInt("id")) else ApiResult(error = result.error, status = result.status)
    }

    suspend fun container(id: Int, forceRefresh: Boolean = false): ApiResult<Pair<ContainerInfo, List<Shipment>>> {
        val result = api.get("containers/$id", forceRefresh = forceRefresh)
        // Any failed request, whatever its cause, is reported with the container-not-found text
        // and no status.
        if (!result.ok) return ApiResult(error = session.text(R.string.container_not_found))
        val base = result.json.optJSONObject("container")?.toContainerInfo() ?: return ApiResult(error = session.text(R.string.container_not_found))
        val metrics = result.json.optJSONObject("metrics")
        // loaded_cbm is used unless it reads exactly 0.0, in which case occupied_cbm is taken:
        // loaded 0.0 and occupied 12.5 give 12.5. Without a metrics object the container's own
        // values stay.
        val merged = if (metrics == null) base else base.copy(
            loadedCbm = metrics.d("loaded_cbm").takeIf { it != 0.0 } ?: metrics.d("occupied_cbm"),
            remainingCbm = metrics.d("remaining_cbm"),
            occupancyPercent = metrics.d("occupancy_percent"),
            revenue = metrics.d("revenue"),
            effectiveRate = metrics.d("effective_rate"),
        )
        // Shipment parsing runs off the caller's dispatcher
        val shipments = withContext(Dispatchers.Default) {
            result.json.optJSONArray("shipments")?.objects()?.map { it.toShipment() } ?: emptyList()
        }
        // Adds or replaces the shipment list for this id in the dashboard's per-container map
        // while keeping other containers' entries.
        cachedDashboardHome = dashboardHomeCache().copy(
            containerShipments = dashboardHomeCache().containerShipments + (id to shipments),
        )
        return ApiResult(rememberData("container:$id", merged to shipments))
    }

    /**
     * Reads the same endpoint as container() but keeps the request's error and status, parses on
     * the caller's dispatcher and leaves the dashboard cache alone.
     */
    suspend fun containerWorkspace(id: Int, forceRefresh: Boolean = false): ApiResult<ContainerWorkspace> {
        val result = api.get("containers/$id", forceRefresh = forceRefresh)
        if (!result.ok) return ApiResult(error = result.error, status = result.status)
        val baseContainer = result.json.optJSONObject("container")?.toContainerInfo()
            ?: return ApiResult(error = session.text(R.string.container_not_found))
        val metrics = result.json.optJSONObject("metrics")
        val container = if (metrics == null) baseContainer else baseContainer.copy(
            loadedCbm = metrics.d("loaded_cbm").takeIf { it != 0.0 } ?: metrics.d("occupied_cbm"),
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
            packages = items,
            manifestUrl = result.json.optString("manifest_url"),
        )
        // Also refreshes the plain container snapshot, so peekContainer shows the same data as the
        // workspace.
        rememberData("container:$id", container to shipments)
        return ApiResult(rememberData("container-workspace:$id", workspace))
    }

    fun peekContainerWorkspace(id: Int): ContainerWorkspace? =
        peek("container-workspace:$id")

    suspend fun completeContainerLoading(id: Int, seal: String, closurePhoto: File?): ApiResult<String> {
        // The closure photo is optional; with null, only the seal number is posted.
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
            // The server's own message is preferred over the client's error text on failure.
            ApiResult(error = result.json.optString("message").ifBlank { result.error }, status = result.status)
        }
    }

    suspend fun unloadPackageByScan(containerId: Int, rawCode: String): ApiResult<String> {
        // Only surrounding whitespace is removed; a blank code fails locally without a request.
        val code = rawCode.trim()
        if (code.isBlank()) return ApiResult(error = session.text(R.string.container_load_scan_first))
        val response = api.postJson("containers/$containerId/scan-unload", JSONObject().put("code", code))
        return if (response.ok) ApiResult(value = response.json.optString("message").ifBlank { "Package unloading verified" })
        else ApiResult(error = response.json.optString("message").ifBlank { response.error }, status = response.status)
    }

    suspend fun completeContainerUnloading(containerId: Int): ApiResult<String> {
        val response = api.postJson("containers/$containerId/complete-arrival", JSONObject())
        return if (response.ok) ApiResult(value = response.json.optString("message").ifBlank { "Unloading completed" })
        else ApiResult(error = response.json.optString("message").ifBlank { response.error }, status = response.status)
    }

    suspend fun updateContainerStatus(id: Int, status: String): ApiResult<Boolean> {
        // The status string is sent as given; no check against known values happens here.
        val response = api.postJson("containers/$id/status", JSONObject().put("status", status))
        return if (response.ok) ApiResult(value = true) else ApiResult(error = response.error, status = response.status)
    }

    suspend fun recentReceivedPackages(forceRefresh: Boolean = false): ApiResult<List<RecentReceivedPackage>> {
        val response = api.get("receiving/recent", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val items = withContext(Dispatchers.Default) {
            // Parsing is delegated to recentReceivedItems on the Default dispatcher and the result
            // is stored under "recentReceiving".
            recentReceivedItems(response)
        }
        return ApiResult(value = rememberData("recentReceiving", items))
    }

    suspend fun shipments(q: String = "", receivingOnly: Boolean = false, forceRefresh: Boolean = false): ApiResult<List<Shipment>> {
        // Only non-empty filters are sent: q when non-blank and receiving_only as "1" when set.
        val params = buildMap {
            if (q.isNotBlank()) put("q", q)
            if (receivingOnly) put("receiving_only", "1")
        }
        val response = api.get("shipments", params, forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) {
            response.mapShipments()
        }
        // An unfiltered list also refreshes the shipments held for the dashboard.
        if (!receivingOnly && q.isBlank()) {
            cachedDashboardHome = dashboardHomeCache().copy(shipments = list)
        }
        // Example: q "Ali" with receivingOnly false is stored under "shipments:Ali:false".
        return ApiResult(value = rememberData("shipments:$q:$receivingOnly", list))
    }

    suspend fun shipment(id: Int, forceRefresh: Boolean = false): ApiResult<ShipmentDetail> {
        val response = api.get("shipments/$id", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val detail = withContext(Dispatchers.Default) { response.parseShipmentDetail() }
        // A null parse result becomes a not-found error and nothing is stored.
        return detail?.let { ApiResult(value = rememberData("shipment:$id", it)) }
            ?: ApiResult(error = session.text(R.string.shipment_not_found))
    }

    suspend fun createShipment(
        customerId: Int,
        senderName: String,
        senderPhone: String,
        senderEmail: String,
        senderAddress: String,
        receiverName: String,
        receiverPhone: String,
        receiverEmail: String,
        receiverAddress: String,
        containerId: Int? = null,
        requestId: String,
    ): ApiResult<Int> {
        val body = JSONObject()
            .put("request_id", requestId)
            .put("customer_id", customerId)
            .put("sender_name", senderName)
            .put("sender_phone", senderPhone)
            .put("sender_email", senderEmail)
            .put("sender_address", senderAddress)
            .put("receiver_name", receiverName)
            .put("receiver_phone", receiverPhone)
            .put("receiver_email", receiverEmail)
            .put("receiver_address", receiverAddress)
        // A null container leaves container_id out of the body.
        if (containerId != null) body.put("container_id", containerId)
        val result = api.postJson("shipments", body)
        return if (result.ok) ApiResult(result.json.optInt("id")) else ApiResult(error = result.error, status = result.status)
    }

    suspend fun updateShipmentParties(shipment: Shipment): ApiResult<Boolean> {
        // All eight sender and receiver fields are sent from the given shipment, so blank values
        // in it are sent as blanks.
        val body = JSONObject()
            .put("sender_name", shipment.senderName)
            .put("sender_phone", shipment.senderPhone)
            .put("sender_email", shipment.senderEmail)
            .put("sender_address", shipment.senderAddress)
            .put("receiver_name", shipment.receiverName)
            .put("receiver_phone", shipment.receiverPhone)
            .put("receiver_email", shipment.receiverEmail)
            .put("receiver_address", shipment.receiverAddress)
        val result = api.postJson("shipments/${shipment.id}/parties", body)
        return if (result.ok) ApiResult(true) else ApiResult(error = result.error, status = result.status)
    }

    suspend fun assignContainer(shipmentId: Int, containerId: Int): ApiResult<Boolean> {
        val result = api.postJson("shipments/$shipmentId/container", JSONObject().put("container_id", containerId))
        return if (result.ok) {
            ApiResult(true)
        } else {
            ApiResult(
                error = result.json.optString("message").ifBlank { result.error },
                status = result.status,
            )
        }
    }

    suspend fun loadShipmentByScan(containerId: Int, rawCode: String): ApiResult<String> {
        val code = rawCode.trim().trim('\u0000').replace("\u001d", "").trim()
        if (code.isBlank()) return ApiResult(error = session.text(R.string.container_load_scan_first))
        if (code.startsWith("http://", ignoreCase = true) || code.startsWith("https://", ignoreCase = true)) {
            // Only URLs carrying a known code parameter are accepted
            val queryKeys = runCatching { URI(code).rawQuery.orEmpty() }
                .getOrDefault("")
                .split('&')
                .map { it.substringBefore('=').lowercase() }
                .toSet()
            val acceptedKeys = setOf("barcode", "item_code", "shipment_no", "code")
            if (queryKeys.none { it in acceptedKeys }) {
                return ApiResult(error = session.text(R.string.container_load_contact_qr), status = 422)
            }
        }
        val result = api.postJson(
            "containers/$containerId/scan-load-verified",
            JSONObject().put("code", code),
        )
        if (!result.ok) {
            // Message precedence: the server's message, then the API-unavailable text for 404 or
            // 405, then the client's error, then the generic failure text.
            val message = result.json.optString("message")
                .ifBlank {
                    if (result.status == 404 || result.status == 405) {
                        session.text(R.string.container_load_api_unavailable)
                    } else {
                        result.error.ifBlank { session.text(R.string.request_failed) }
                    }
                }
            return ApiResult(error = message, status = result.status)
        }
        val shipmentId = result.json.optInt("shipment_id")
        val returnedNo = result.json.optString("shipment_no")
        // Success counts only when the server names a positive shipment id and a non-blank
        // shipment number.
        if (shipmentId <= 0 || returnedNo.isBlank()) {
            return ApiResult(error = session.text(R.string.container_load_not_confirmed))
        }
        val scanType = result.json.optString("scan_type")
        val assignmentOnly = result.json.optBoolean("assignment_only", false)
        // Accepted outcomes are an item scan, or a shipment scan flagged assignment_only; a
        // shipment scan without that flag or any other type fails with 409.
        if (scanType !in setOf("item", "shipment") || (scanType == "shipment" && !assignmentOnly)) {
            return ApiResult(
                error = session.text(R.string.container_load_update_server_required),
                status = 409,
            )
        }
        // Without a server message, the fallback text includes the shipment number and the
        // pending-package count for a shipment scan, or the verified-package count for an item
        // scan.
        val message = result.json.optString("message").ifBlank {
            if (scanType == "shipment") {
                session.text(R.string.container_load_bon_assigned, returnedNo, result.json.optInt("pending_packages"))
            } else {
                session.text(R.string.container_load_success, returnedNo, result.json.optInt("verified_packages"))
            }
        }
        return ApiResult(message)
    }

    suspend fun addPhysicalItems(
        shipmentId: Int,
        requestId: String?,
        description: String,
        quantity: Int,
        lengthCm: Double,
        widthCm: Double,
        heightCm: Double,
        weightKg: Double,
        categoryId: Int,
        conditionNotes: String?,
        photos: List<File>,
        itemType: String,
        weightTonnes: Double = 0.0,
        carYear: Int = 0,
        carMake: String? = null,
        carColor: String? = null,
        onUploadProgress: ((Int) -> Unit)? = null,
        manualCbm: Double? = null,
        fastReceiving: Boolean = false,
        receivedAt: String = "",
    ): ApiResult<List<String>> {
        // Zero is sent as "0" instead of "0.0"; other values use Double.toString, e.g. 45.5 gives
        // "45.5".
        fun dimensionValue(value: Double): String = if (value == 0.0) "0" else value.toString()

        // A linked map keeps insertion order; quantity is raised to at least 1, so 0 is sent as
        // "1".
        val fields = linkedMapOf<String, String?>(
            "request_id" to requestId,
            "item_type" to itemType,
            "description" to description,
            "quantity" to quantity.coerceAtLeast(1).toString(),
            "length_cm" to dimensionValue(lengthCm),
            "width_cm" to dimensionValue(widthCm),
            "height_cm" to dimensionValue(heightCm),
            "weight_kg" to weightKg.toString(),
            "weight_tonnes" to weightTonnes.toString(),
            "category_id" to categoryId.toString(),
            "car_year" to carYear.toString(),
            "car_make" to carMake,
            "car_color" to carColor,
            "condition_notes" to conditionNotes,
        )
        if (fastReceiving) {
            fields["fast_receiving"] = "1"
        }
        // received_at is sent only with fast receiving and a non-blank value.
        if (fastReceiving && !receivedAt.isBlank()) {
            fields["received_at"] = receivedAt
        }
        // When all three dimensions are zero, "length", "width" and "height" are also sent as "0"
        // alongside the *_cm fields.
        if (lengthCm == 0.0 && widthCm == 0.0 && heightCm == 0.0) {
            fields["length"] = "0"
            fields["width"] = "0"
            fields["height"] = "0"
        }
        // Only a positive, finite manual CBM is sent, under both "manual_cbm" and "cbm"; NaN,
        // infinity, zero and negatives are dropped.
        if (manualCbm != null && manualCbm > 0 && manualCbm.isFinite()) {
            fields["manual_cbm"] = manualCbm.toString()
            fields["cbm"] = manualCbm.toString()
        }
        val optimized = withContext(Dispatchers.Default) {
            // Each photo goes through prepareCargoImageForUpload with the arguments 1600 and 80 on
            // the Default dispatcher; map keeps order, so optimized[i] always belongs to
            // photos[i], which the cleanup below depends on.
            photos.map { prepareCargoImageForUpload(session.appContext, it, "package", 1600, 80) }
        }
        // Every photo is sent under the same part name "photos[]".
        val parts = optimized.map { f -> UploadPart("photos[]", f, cargoImageMime(f)) }
        try {
            val r = api.postMultipart(
                "shipments/$shipmentId/items",
                // Null values (no request id, car make, car colour or notes) are left out.
                fields.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
                parts,
                onProgress = onUploadProgress,
            )
            if (!r.ok) return ApiResult(null, r.error, r.status)
            // Each entry may be an object holding item_code or a plain string; blank codes and
            // entries of other types are skipped, and a missing array gives an empty list.
            val arr = r.json.optJSONArray("items")
            val codes = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    when (val v = arr.opt(i)) {
                        is JSONObject -> {
                            val c = v.optString("item_code")
                            if (c.isNotBlank()) codes.add(c)
                        }
                        is String -> if (v.isNotBlank()) codes.add(v)
                        else -> {}
                    }
                }
            }
            return ApiResult(codes, null, 0)
        } finally {
            // Remove the temporary copies made for upload, never the original photos.
            optimized.forEachIndexed { idx, f ->
                if (f.absolutePath != photos[idx].absolutePath) {
                    runCatching { f.delete() }
                }
            }
        }
    }

    suspend fun dailyReceivingReport(date: String?): ApiResult<DailyReceivingSnapshot> {
        val r = api.get(
            "receiving/daily-report",
            if (date.isNullOrBlank()) emptyMap() else mapOf("date" to date),
        )
        if (!r.ok) {
            return ApiResult(null, r.error, r.status)
        }
        return ApiResult(r.json.dailySnapshot(), null, 0)
    }

    suspend fun saveDailyReceiving(row: DailyReceivingRow, fields: JSONObject): ApiResult<Boolean> {
        // apply adds "date" to the caller's own JSONObject, which is then sent as the body.
        val body = fields.apply {
            put("date", row.date)
        }
        val r = api.postJson("receiving/daily-report/${row.shipmentId}/save", body)
        if (!r.ok) {
            return ApiResult(null, r.error, r.status)
        }
        return ApiResult(true, null, 0)
    }

    suspend fun reviewDailyReceiving(row: DailyReceivingRow): ApiResult<Boolean> {
        // Only the row's date is sent; the shipment id goes in the path.
        val body = JSONObject().put("date", row.date)
        val r = api.postJson("receiving/daily-report/${row.shipmentId}/review", body)
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun uploadDailyReceivingPhoto(
        row: DailyReceivingRow, itemId: Int, file: File,
    ): ApiResult<Boolean> {
        val r = api.postMultipart(
            "receiving/daily-report/${row.shipmentId}/photo/$itemId",
            mapOf("date" to row.date),
            listOf(UploadPart("photo", file, cargoImageMime(file))),
        )
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun removeDailyReceivingPhoto(
        row: DailyReceivingRow, itemId: Int, photoId: Int,
    ): ApiResult<Boolean> {
        val body = JSONObject().put("date", row.date)
        // Item and photo ids go in the path; only the row's date goes in the body.
        val r = api.postJson(
            "receiving/daily-report/${row.shipmentId}/photo/$itemId/$photoId/remove", body,
        )
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    /** Adds one more label (a new package) to the row's shipment; resending the same [requestId] returns that package again instead of adding another. Yields the package's item_code. */
    suspend fun addDailyPackageLabel(row: DailyReceivingRow, requestId: String): ApiResult<String> {
        val body = JSONObject().put("date", row.date).put("request_id", requestId)
        val r = api.postJson("receiving/daily-report/${row.shipmentId}/add-label", body)
        return if (r.ok) ApiResult(r.json.optString("item_code")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun closeDailyReceiving(date: String, expectedCount: Int): ApiResult<Int> {
        // The server's handoff_count is returned, and optInt gives 0 when it is absent.
        val body = JSONObject().put("date", date).put("expected_count", expectedCount)
        val r = api.postJson("receiving/daily-report/close", body)
        return if (r.ok) ApiResult(r.json.optInt("handoff_count")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun completeReceiving(shipmentId: Int): ApiResult<String> {
        val r = api.postJson("shipments/$shipmentId/receiving-complete", JSONObject())
        // On success the value is the bon_url string, empty when the response has none.
        return if (r.ok) ApiResult(r.json.optString("bon_url")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun setQuote(shipmentId: Int, amount: Double, currency: String): ApiResult<Boolean> {
        // Amount and currency are sent as given, with no local check.
        val body = JSONObject().put("quote_amount", amount).put("quote_currency", currency)
        val r = api.postJson("shipments/$shipmentId/quote", body)
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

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
        // On success the value is the "url" string from the response, empty when absent.
        return if (resp.ok) ApiResult(resp.json.optString("url")) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun cbmRates(): ApiResult<List<CbmRate>> {
        val resp = api.get("cbm-rates")
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // A response without a "rates" array gives an empty list.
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
        // optDouble yields NaN when the response has no balance.
        return if (resp.ok) ApiResult(resp.json.optDouble("balance")) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun unload(shipmentId: Int, codes: List<String>): ApiResult<Boolean> {
        // The scanned codes go as a JSON array, not a joined string.
        val resp = api.postJson("shipments/$shipmentId/unload", JSONObject().put("scanned_codes", JSONArray(codes)))
        return if (resp.ok) ApiResult(true) else ApiResult(status = resp.status, error = resp.error)
    }

    suspend fun scan(code: String): ApiResult<ScanLookup> {
        // URLEncoder turns a space into "+" and a slash into "%2F", so "A B/1" is requested as
        // "scan/A+B%2F1".
        val encoded = URLEncoder.encode(code, "UTF-8")
        // Every lookup is forced to refresh.
        val resp = api.get("scan/$encoded", forceRefresh = true)
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // Fields are read from "data" when present, otherwise from the root; the item may come as
        // "item" or "package", and the shipment from the payload or nested in the item.
        val payload = resp.json.optJSONObject("data") ?: resp.json
        val type = payload.optString("type")
        val itemObj = payload.optJSONObject("item") ?: payload.optJSONObject("package")
        val photos = payload.optJSONArray("photos")?.strings().orEmpty()
        val shipmentObj = payload.optJSONObject("shipment") ?: itemObj?.optJSONObject("shipment")
        var item = itemObj?.toItem(photos)
        if (item != null && item.shipmentId <= 0) {
            // Fall back to the shipment reference when the item carries no shipment id of its own
            val shipmentId = shipmentObj?.i("id")?.takeIf { it > 0 } ?: payload.i("shipment_id")
            item = item.copy(shipmentId = shipmentId)
        }
        return ApiResult(
            ScanLookup(
                type = type,
                item = item,
                shipment = shipmentObj?.toShipment(),
                photos = photos,
                financials = payload.optJSONObject("financials")?.toFinancials() ?: Financials(),
            ),
        )
    }

    suspend fun storageLocations(forceRefresh: Boolean = false): ApiResult<List<StorageLocation>> {
        val resp = api.get("storage/locations", forceRefresh = forceRefresh)
        if (!resp.ok) return ApiResult(status = resp.status, error = resp.error)
        // Parsing runs on the Default dispatcher and rows are stored under "storageLocations",
        // which storage mutations evict.
        val rows = withContext(Dispatchers.Default) { resp.parseStorageLocations() }
        return ApiResult(rememberData("storageLocations", rows))
    }

    // — Storage —
    suspend fun placeStorage(itemId: Int, locationId: Int, notes: String? = null): ApiResult<Boolean> {
        // org.json drops a key whose value is put as null, so null notes are left out of the body.
        val body = JSONObject().put("item_id", itemId).put("location_id", locationId).put("notes", notes)
        val r = api.postJson("storage/place", body)
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    // The delivery screen stores packages one by one inside runCatching, so a failure throws.
    // The server sets the stored status itself; status is not sent.
    suspend fun storePackage(itemId: Int, locationId: Int, notes: String?, status: String) {
        val r = placeStorage(itemId, locationId, notes)
        // A failed result becomes an IllegalStateException carrying the server's error or the
        // generic failure text.
        if (!r.isSuccess) error(r.error ?: session.text(R.string.request_failed))
    }

    // — Delivery POD —
    suspend fun completeDelivery(
        shipmentId: Int, receiverName: String, receiverIdType: String,
        receiverIdNumber: String, codes: List<String>, idPhoto: File, handoverPhoto: File,
        signatureData: String, notes: String, approveMissing: Boolean = false,
        missingReason: String = "", directHandover: Boolean = false,
    ): ApiResult<String> {
        // Scanned codes are joined with commas into one form field; the signature string is sent
        // unchanged.
        val fields = mutableMapOf("shipment_id" to shipmentId.toString(),
            "receiver_name" to receiverName, "receiver_id_type" to receiverIdType,
            "receiver_id_number" to receiverIdNumber, "scanned_codes" to codes.joinToString(","),
            "signature_data" to signatureData, "notes" to notes)
        // The missing reason is sent only with approveMissing, and direct_handover only when set.
        if (approveMissing) { fields["approve_missing"] = "1"; fields["missing_reason"] = missingReason }
        if (directHandover) fields["direct_handover"] = "1"
        // Both photos are prepared on the Default dispatcher before the upload starts.
        val optimizedFiles = withContext(Dispatchers.Default) {
            val idOptimized = prepareCargoImageForUpload(session.appContext, idPhoto, "delivery_id", 1600, 80)
            val handoverOptimized = prepareCargoImageForUpload(session.appContext, handoverPhoto, "delivery_handover", 1600, 80)
            idOptimized to handoverOptimized
        }
        val optimizedIdPhoto = optimizedFiles.first
        val optimizedHandoverPhoto = optimizedFiles.second
        // Temporary optimized copies are removed whether the upload succeeds or fails
        val r = try {
            val parts = listOf(
                UploadPart("id_photo", optimizedIdPhoto, cargoImageMime(optimizedIdPhoto)),
                UploadPart("handover_photo", optimizedHandoverPhoto, cargoImageMime(optimizedHandoverPhoto)),
            )
            api.postMultipart("delivery", fields, parts)
        } finally {
            // Each copy is deleted only when its path differs from the original, so a photo
            // uploaded as is is never removed.
            if (optimizedIdPhoto.absolutePath != idPhoto.absolutePath) runCatching { optimizedIdPhoto.delete() }
            if (optimizedHandoverPhoto.absolutePath != handoverPhoto.absolutePath) runCatching { optimizedHandoverPhoto.delete() }
        }
        // On success the value is the pod_url string, empty when the response has none.
        return if (r.ok) ApiResult(r.json.optString("pod_url")) else ApiResult(error = r.error, status = r.status)
    }
}

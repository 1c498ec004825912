package com.ixvolix.cargo.core

import android.content.Context
import android.content.SharedPreferences
import com.ixvolix.cargo.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(private val session: SessionStore) {

    // Server mutations reported by the client invalidate the matching screen snapshots.
    private val api = ApiClient(session) { path -> onServerMutation(path) }

    private val _recentVersion = MutableStateFlow(0L)
    val recentVersion: StateFlow<Long> = _recentVersion
    @Volatile private var cachedDashboardHome = DashboardHomeCache()
    /**
     * Keys look like "kind:id" or "kind:query:flag". Invalidation matches by key prefix, so any
     * new key must start with a prefix listed in onServerMutation.
     */
    private val screenSnapshots = ConcurrentHashMap<String, Any>()

    /**
     * The file name is built on every access from the current user id, or 0 with no user, so visit
     * times stay separate per account.
     */
    private val recentPrefs: SharedPreferences
        get() = session.appContext.getSharedPreferences(
            "amb_recent_shipments_${session.user?.id ?: 0}",
            Context.MODE_PRIVATE
        )

    fun markShipmentVisited(id: Int) {
        if (id <= 0) return
        val now = System.currentTimeMillis()
        recentPrefs.edit().putLong("visited_$id", now).apply()
        // The version is incremented rather than set, so it changes even when the same shipment is
        // visited again.
        _recentVersion.value = _recentVersion.value + 1
    }

    // Latest of the local visit time and the server's update (or creation) time.
    fun shipmentActivityMillis(shipment: Shipment): Long {
        // 0 means never visited, so maxOf falls back to the server time.
        val visited = recentPrefs.getLong("visited_${shipment.id}", 0L)
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. It parses
        // in the device's default time zone. A blank or unparseable timestamp yields 0 instead of
        // throwing.
        val server = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(shipment.updatedAt.ifBlank { shipment.createdAt })?.time ?: 0L
        }.getOrDefault(0L)
        return maxOf(visited, server)
    }

    val changes: StateFlow<Long>
        get() = api.changes

    @Suppress("UNCHECKED_CAST")
    private fun <T> peek(key: String): T? = screenSnapshots[key] as? T

    private fun <T> rememberData(key: String, value: T): T {
        screenSnapshots[key] = value as Any
        return value
    }

    // Drops cached snapshots whose keys start with a prefix affected by the mutated path.
    private fun onServerMutation(path: String) {
        // Matching is by prefix, so "shipments:" also clears "shipments::false" while "container:"
        // never touches "containers". "containers/" must be checked before the exact "containers"
        // case.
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
            // Removing through the key view also removes the entries from the map.
            screenSnapshots.keys.removeAll { key -> affected.any { key.startsWith(it) } }
        }
        if (path != "login" && path != "logout") {
            // Every mutation except login and logout zeroes only the fetch time. Cached dashboard
            // data stays readable but counts as stale.
            cachedDashboardHome = cachedDashboardHome.copy(fetchedAtMillis = 0L)
        }
    }

    suspend fun restorePreviouslyViewedData() {
        val entries = api.restoreCache()
        withContext(Dispatchers.Default) {
            entries.forEach { (endpoint, json) ->
                runCatching {
                    when {
                        endpoint == "customers" -> rememberData("customers:", listFromArray(json) { parseCustomer(it) })
                        endpoint == "containers" -> rememberData("containers", listFromArray(json) { parseContainer(it) })
                        // "shipments::false" is the same key peekShipments() builds with its
                        // defaults: an empty query and receivingOnly = false.
                        endpoint == "shipments" -> rememberData("shipments::false", listFromArray(json) { parseShipment(it).copy(isMine = false) })
                        // Storage locations are not restored from this cache.
                        endpoint == "storage-locations" -> Unit
                        endpoint.matches(Regex("""customers/\d+$""")) -> {
                            rememberData("customer:${endpoint.substringAfterLast('/').toInt()}", json.optJSONObject("customer")?.let { parseCustomer(it) } to listFromArray(json.optJSONArray("shipments")) { parseShipment(it).copy(isMine = false) })
                        }
                        endpoint.matches(Regex("""containers/\d+$""")) -> {
                            rememberData("container:${endpoint.substringAfterLast('/').toInt()}", json.optJSONObject("container")?.let { parseContainer(it) } to listFromArray(json.optJSONArray("shipments")) { parseShipment(it).copy(isMine = false) })
                        }
                        endpoint.matches(Regex("""containers/\d+/workspace$""")) -> {
                            // For example, "containers/12/workspace" becomes the key
                            // "container-workspace:12".
                            rememberData("container-workspace:${endpoint.substringBeforeLast("/workspace").substringAfterLast('/').toInt()}", json.optJSONObject("container")?.let { parseContainer(it) } to listFromArray(json.optJSONArray("shipments")) { parseShipment(it).copy(isMine = false) })
                        }
                        // A missing "shipment" object is parsed as an empty JSONObject rather than
                        // skipping the entry.
                        endpoint.matches(Regex("""shipments/\d+/tracking$""")) -> with(parseShipmentDetail(json.optJSONObject("shipment") ?: JSONObject())) {
                            rememberData("shipment:${endpoint.substringBeforeLast("/tracking").substringAfterLast('/').toInt()}", copy(payments = listFromArray(json.optJSONArray("payments")) { parsePayment(it) }))
                        }
                    }
                }
            }
        }
    }

    suspend fun clearLocalData() {
        screenSnapshots.clear()
        cachedDashboardHome = DashboardHomeCache()
        api.clearPrivateCache()
    }

    /**
     * The default query gives the key "customers:", which is the key restorePreviouslyViewedData
     * fills.
     */
    fun peekCustomers(query: String = ""): List<Customer>? = peek("customers:${query}")

    fun peekCustomer(id: Int): Pair<Customer?, List<Shipment>>? = peek("customer:$id")

    fun peekContainers(): List<ContainerInfo>? = peek("containers")

    fun peekContainer(id: Int): Pair<ContainerInfo?, List<Shipment>>? = peek("container:$id")

    fun peekShipments(query: String = "", receivingOnly: Boolean = false): List<Shipment>? = peek("shipments:${query}:$receivingOnly")

    fun peekShipment(id: Int): ShipmentDetail? = peek("shipment:$id")

    fun peekMyShipments(): List<Shipment>? = peek("myShipments")

    fun peekMyShipment(id: Int): ShipmentDetail? = peek("myShipment:$id")

    fun peekStorageLocations(): List<StorageLocation>? = peek("storageLocations")

    fun peekRecentReceivedPackages(): List<RecentReceivedPackage>? = peek("recentReceiving")

    fun dashboardHomeCache(): DashboardHomeCache = cachedDashboardHome

    fun markDashboardHomeCacheFresh() {
        // Only the timestamp changes; the cached dashboard data is kept.
        cachedDashboardHome = dashboardHomeCache().copy(fetchedAtMillis = System.currentTimeMillis())
    }

    suspend fun login(apiBase: String, username: String, password: String, deviceName: String): ApiResult<AmbUser> {
        session.apiBase = "https://shipping.example/api/v1/"

        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device_name", deviceName)

        val result = api.postJson("login", body, auth = false)
        if (!result.ok) return ApiResult(null, result.error, result.status)

        val token = result.json.optString("token")
        val userJson = result.json.optJSONObject("user")
            ?: return ApiResult(null, session.text(R.string.invalid_login_response))
        val user = userJson.toUser() ?: return ApiResult(null, session.text(R.string.invalid_login_response))

        // The previous account's snapshots and private cache are cleared before the new token and
        // user are stored.
        clearLocalData()
        session.token = token
        session.user = user
        // A non-blank "api_base" in the response replaces the base set above.
        val refreshedApiBase = result.json.optString("api_base").takeIf { it.isNotBlank() }
        if (refreshedApiBase != null) session.apiBase = refreshedApiBase
        return ApiResult(user)
    }

    suspend fun login(username: String, password: String, deviceName: String): ApiResult<AmbUser> = login(
        apiBase = "https://shipping.example/api/v1/",
        username = username,
        password = password,
        deviceName = deviceName
    )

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

        val result = api.postJson("register", body, auth = false)
        if (!result.ok) return ApiResult(null, result.error, result.status)

        val token = result.json.optString("token")
        val userJson = result.json.optJSONObject("user")
            ?: return ApiResult(null, session.text(R.string.invalid_registration_response))
        val user = userJson.toUser() ?: return ApiResult(null, session.text(R.string.invalid_registration_response))

        // A blank token leaves the existing session token in place, but the user is always
        // replaced.
        if (token.isNotBlank()) session.token = token
        session.user = user
        return ApiResult(user)
    }

}

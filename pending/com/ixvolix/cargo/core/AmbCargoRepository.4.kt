package com.ixvolix.cargo.core

import android.content.Context
import com.ixvolix.cargo.R
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Suspending calls that load agencies, item categories, customers, a single customer
// and containers. Agency and container lists also update the dashboard cache.
class AmbCargoRepository(
    private val context: Context,
    private val session: SessionStore,
    private val api: ApiClient = ApiClient(session),
    scope: CoroutineScope? = null,
) {
    /**
     * Volatile so a snapshot replaced on one thread is seen by readers on another.
     */
    @Volatile
    internal var cachedDashboardHome: DashboardHomeCache? = null

    suspend fun agencies(forceRefresh: Boolean = false): ApiResult<List<Agency>> {
        val response = api.get("agencies", forceRefresh = forceRefresh)
        // Failure returns early, leaving the dashboard cache untouched.
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) { response.mapAgencies() }
        // Only the agencies field is replaced; the other fields carry over from the current
        // snapshot.
        cachedDashboardHome = dashboardHomeCache().copy(agencies = list)
        return ApiResult(list)
    }

    // GET categories?lang= → { categories: [...] }.
    suspend fun categories(language: String = "en"): ApiResult<List<ItemCategory>> {
        val response = api.get("categories", mapOf("lang" to language))
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val categories = response.json.optJSONArray("categories")?.let {
            it.objects().map { item -> item.toCategory() }
        }.orEmpty()
        return ApiResult(categories)
    }

    suspend fun customers(q: String = "", forceRefresh: Boolean = false): ApiResult<List<Customer>> {
        val response = api.get("customers", if (q.isBlank()) emptyMap() else mapOf("q" to q), forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // The key uses q as given, so "ab" gives "customers:ab", and a blank q still keys on its
        // own text.
        val key = "customers:$q"
        return ApiResult(rememberData(key, withContext(Dispatchers.Default) { response.mapCustomers() }))
    }

    suspend fun customer(id: Int, forceRefresh: Boolean = false): ApiResult<Pair<Customer, List<Shipment>>> {
        val response = api.get("customers/$id", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        // A success without a "customer" object becomes a localized error with no status.
        val customer = response.json.optJSONObject("customer")?.toCustomer() ?: return ApiResult(error = session.text(R.string.customer_not_found))
        return ApiResult(rememberData("customer:$id", customer to withContext(Dispatchers.Default) { response.mapShipments() }))
    }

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
        // optInt yields 0 when "id" is missing or not numeric, so a success can carry id 0.
        return if (response.ok) ApiResult(response.json.optInt("id")) else ApiResult(error = response.error, status = response.status)
    }

    suspend fun containers(forceRefresh: Boolean = false): ApiResult<List<ContainerInfo>> {
        val response = api.get("containers", forceRefresh = forceRefresh)
        if (!response.ok) return ApiResult(error = response.error, status = response.status)
        val list = withContext(Dispatchers.Default) { response.mapContainers() }
        cachedDashboardHome = dashboardHomeCache().copy(containers = list)
        // Unlike agencies, the container list is also remembered under "containers".
        return ApiResult(rememberData("containers", list))
    }
}

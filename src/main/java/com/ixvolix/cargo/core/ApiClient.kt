/*
 * Sends requests to a JSON API through OkHttp and caches authenticated GET responses in memory and
 * on disk, keyed by a per-session scope. A `get` checks whether the path may be cached, takes a
 * per-key mutex, serves a fresh cached entry or runs the request, and stores the result only if no
 * write invalidated the path in the meantime. Successful non-GET calls go through
 * `invalidateAfterWrite`, which bumps `cacheRevision`, records epochs for the affected paths,
 * drops matching memory and disk entries, then notifies the callback and `changes`. `restoreCache`
 * warms memory from disk for the current scope.
 */
package com.ixvolix.cargo.core

import com.ixvolix.cargo.R
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(private val session: SessionStore, private val onSuccessfulWrite: (String) -> Unit = {}) {
    // Keeps the request path so invalidation can match entries without parsing the cache key.
    private data class CachedGet(val at: Long, val code: Int, val body: String, val path: String)
    private val getCache = ConcurrentHashMap<String, CachedGet>()
    // One mutex per cache key, so concurrent gets for the same key run one at a time and later
    // callers can find the first caller's fresh entry; mutexes are removed only by
    // clearPrivateCache.
    private val inFlight = ConcurrentHashMap<String, Mutex>()
    private val disk = WarehouseResponseStore(session.appContext)
    // Guards compound updates that touch getCache together with invalidationEpochs.
    private val cacheLock = Any()
    // Maps an exact path, or a prefix ending in '/', to the cacheRevision at which it was last
    // invalidated.
    private val invalidationEpochs = ConcurrentHashMap<String, Long>()
    @Volatile
    var cacheRevision = 0L
        private set
    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes.asStateFlow()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    // Keys ending in '/' match every path below them; other keys match exactly.
    private fun epochFor(path: String): Long {
        // Example: with "shipments/" at 3 and "dashboard" at 5, "shipments/12" gives 3,
        // "dashboard" gives 5 and "shipments" gives 0.
        var latest = 0L
        invalidationEpochs.forEach { (prefix, epoch) ->
            if (if (prefix.endsWith("/")) path.startsWith(prefix) else path == prefix) latest = maxOf(latest, epoch)
        }
        return latest
    }

    private fun currentScope(): String? {
        // A missing or blank token yields no scope, which makes get bypass both caches.
        val token = session.token?.takeIf(String::isNotBlank) ?: return null
        // The scope mixes base URL, user id (0 without a user) and token, so entries from another
        // server, user or login are never read.
        return WarehouseResponseStore.scope(SessionStore.normalizeBase(session.apiBase), session.user?.id ?: 0, token)
    }

    // Freshness in milliseconds, e.g. "customers/7" gives 8,000 and "categories" gives 21,600,000
    // (six hours).
    private fun ttl(path: String) = when {
        path == "receiving/recent" -> 2_000L
        path == "categories" -> 6 * 60 * 60_000L
        path == "agencies" -> 30 * 60_000L
        path == "cbm-rates" -> 5 * 60_000L
        path == "storage/locations" -> 30_000L
        path == "customers" -> 15_000L
        path.startsWith("customers/") -> 8_000L
        path == "containers" || path == "shipments" || path == "dashboard" -> 4_000L
        path.startsWith("containers/") || path.startsWith("shipments/") -> 2_500L
        path.startsWith("my/") -> 7_000L
        else -> 5_000L
    }
    private fun cacheable(path: String, authenticated: Boolean) = authenticated && !path.startsWith("receiving/daily-report") && path != "me" && path != "track" && !path.startsWith("track/") && !path.startsWith("scan/") && !path.startsWith("payments") && !path.startsWith("delivery/")
    // The query is sorted, so the same parameters in any map order share one key.
    private fun keyFor(path: String, query: Map<String,String>, scope: String) = "$scope|$path|${query.toSortedMap()}"

    // Loaded entries keep their original timestamps, so stale ones load but fail the TTL check in
    // get.
    internal suspend fun restoreCache(): List<WarehouseResponseStore.Entry> {
        val scope = currentScope() ?: return emptyList()
        return disk.read(scope).also { entries ->
            synchronized(cacheLock) {
                entries.forEach { getCache[it.key] = CachedGet(it.at, it.code, it.body, it.path) }
            }
        }
    }

    // Entries ending in '/' act as prefixes. Example: "containers/5/close" has route
    // "containers/5" and clears containers, containers/5, dashboard, shipments, my/shipments and
    // every path under shipments/.
    private fun affectedPaths(path: String): Set<String> = when {
        // An empty set makes invalidateAfterWrite return early, with no revision bump, callback or
        // change emission.
        path == "login" || path == "register" || path == "logout" || path.startsWith("bon-receipt-settings") -> emptySet()
        path.startsWith("containers/") -> {
            val route = path.split('/').take(2).joinToString("/")
            setOf("containers", route, "dashboard", "shipments", "shipments/", "my/shipments")
        }
        path == "containers" -> setOf("containers", "dashboard")
        path.startsWith("shipments/") -> {
            val route = path.split('/').take(2).joinToString("/")
            setOf("shipments", route, "containers", "containers/", "customers/", "dashboard", "receiving/recent", "my/shipments", "my/shipments/")
        }
        path == "shipments" -> setOf("shipments", "customers/", "dashboard", "receiving/recent", "my/shipments")
        path.startsWith("customers") -> setOf("customers", "customers/", "dashboard")
        path.startsWith("payments") -> setOf("shipments/", "customers/", "dashboard", "my/shipments/")
        path.startsWith("storage") -> setOf("storage/", "shipments/", "dashboard")
        path.startsWith("delivery") -> setOf("shipments/", "containers/", "dashboard", "my/shipments")
        else -> setOf("dashboard")
    }

    internal suspend fun invalidateAfterWrite(path: String) {
        val affected = affectedPaths(path)
        if (affected.isEmpty()) return
        synchronized(cacheLock) {
            // The epoch is recorded before entries are removed, so a get already in flight sees a
            // changed epoch and discards its answer.
            cacheRevision += 1
            affected.forEach { invalidationEpochs[it] = cacheRevision }
            // Removing through the keys view deletes the matching entries from the map itself.
            getCache.keys.removeAll { key ->
                val cachedPath = getCache[key]?.path ?: return@removeAll false
                affected.any { if (it.endsWith("/")) cachedPath.startsWith(it) else cachedPath == it }
            }
        }
        currentScope()?.let { disk.invalidate(it, affected) }
        onSuccessfulWrite(path)
        // Observers receive the new revision and can reload.
        _changes.value = cacheRevision
    }

    suspend fun clearPrivateCache() {
        getCache.clear()
        inFlight.clear()
        invalidationEpochs.clear()
        disk.eraseAll()
        // A change is emitted even though cacheRevision is left as it was.
        _changes.value += 1
    }

    suspend fun get(path: String, query: Map<String,String> = emptyMap(), authenticated: Boolean = true, forceRefresh: Boolean = false): ApiResponse {
        // Non-cacheable paths and sessions without a token skip the mutex and both caches.
        if (!cacheable(path, authenticated)) return execute("GET", path, query, authenticated = authenticated)
        val scope = currentScope() ?: return execute("GET", path, query, authenticated = authenticated)
        val key = keyFor(path, query, scope)
        val gate = inFlight.getOrPut(key) { Mutex() }
        return gate.withLock {
            if (!forceRefresh) {
                // An entry is fresh only when its age is between zero and the TTL, so a timestamp
                // in the future counts as expired.
                getCache[key]?.takeIf { System.currentTimeMillis() - it.at in 0 until ttl(path) }?.let {
                    // The cached string is parsed back into JSON on the Default dispatcher.
                    return@withLock withContext(Dispatchers.Default) { ApiResponse(it.code, JSONObject(it.body), session.text(R.string.request_failed)) }
                }
            }
            // A write that invalidates this path while the request runs keeps the stale answer out of the cache.
            val epochAtStart = epochFor(path)
            execute("GET", path, query, authenticated = authenticated).also { response ->
                val body = if (response.ok) response.json.toString() else ""
                // Only successful bodies under 800,000 characters are cached; all other responses
                // are returned but not stored.
                if (response.ok && body.length < 800_000) {
                    val now = System.currentTimeMillis()
                    val cacheAccepted = synchronized(cacheLock) {
                        if (epochFor(path) != epochAtStart) return@synchronized false
                        // Once the map holds more than 140 entries, the 40 oldest by timestamp are
                        // evicted before the insert.
                        if (getCache.size > 140) getCache.entries.sortedBy { it.value.at }.take(40).forEach { getCache.remove(it.key) }
                        getCache[key] = CachedGet(now, response.status, body, path)
                        true
                    }
                    // The disk copy is written only if memory accepted it and a token still exists
                    // when the request ends.
                    if (cacheAccepted) session.token?.let { disk.write(scope, WarehouseResponseStore.Entry(key, path, now, response.status, body)) }
                }
            }.let { return it }
        }
    }
    // Goes through execute, so a successful post invalidates the paths it affects.
    suspend fun postJson(path: String, json: JSONObject, authenticated: Boolean = true) = execute("POST", path, body = json.toString().toRequestBody(jsonType), authenticated = authenticated)
    suspend fun delete(path: String, authenticated: Boolean = true) = execute("DELETE", path, authenticated = authenticated)
    suspend fun postMultipart(path: String, fields: Map<String,String>, files: List<UploadPart> = emptyList(), authenticated: Boolean = true, onProgress: ((Int)->Unit)? = null): ApiResponse = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { addFormDataPart(it.key, it.value) }
            files.forEach { addFormDataPart(it.fieldName, it.file.name, it.file.asRequestBody(it.mimeType.toMediaType())) }
        }.build()
        // The progress wrapper is used only when a callback is given, and a successful upload
        // invalidates like other writes.
        executeBlocking("POST", path, body = if (onProgress == null) body else ProgressRequestBody(body, onProgress), authenticated = authenticated).also { if (it.ok) invalidateAfterWrite(path) }
    }

    private suspend fun execute(method: String, path: String, query: Map<String,String> = emptyMap(), body: RequestBody? = null, authenticated: Boolean = true): ApiResponse = withContext(Dispatchers.IO) {
        // GET responses never invalidate.
        executeBlocking(method, path, query, body, authenticated).also { if (method != "GET" && it.ok) invalidateAfterWrite(path) }
    }

    private fun executeBlocking(method: String, path: String, query: Map<String,String> = emptyMap(), body: RequestBody? = null, authenticated: Boolean = true): ApiResponse {
        val base = SessionStore.normalizeBase(session.apiBase)
        // The require throws outside runCatching, so a base that is neither HTTPS nor the emulator
        // host fails with an exception instead of a status-0 response.
        require(base.startsWith("https://") || base.startsWith("http://10.0.2.2")) { session.text(R.string.api_https_required) }
            // Keys and values are form-encoded as UTF-8.
            val q = query.entries.joinToString("&") { "${URLEncoder.encode(it.key,"UTF-8")}=${URLEncoder.encode(it.value,"UTF-8")}" }
            // Leading slashes are trimmed and the path is appended straight to base, with no
            // separator added.
            val url = base + path.trimStart('/') + (if (q.isBlank()) "" else "?$q")
            // These headers ask HTTP caches along the way not to serve stored copies; caching is
            // handled only in this class.
            val request = Request.Builder().url(url).header("Accept", "application/json").header("Cache-Control", "no-cache, no-store, max-age=0").header("Pragma", "no-cache").apply {
                if (authenticated) session.token?.let { header("Authorization", "Bearer $it") }
                when(method) {
                    "GET" -> get()
                    "POST" -> post(body ?: ByteArray(0).toRequestBody())
                    "DELETE" -> delete()
                    else -> method(method, body)
                }
            }.build()
            // Any exception during the call, such as a timeout, becomes status 0 carrying the
            // network error text.
            return runCatching { client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrElse {
                    // A non-JSON body is wrapped in an error object that quotes up to 220
                    // characters of it with whitespace collapsed.
                    val compact = raw.replace(Regex("\\s+"), " ").trim().take(220)
                    JSONObject().put("ok", false).put("error", if (compact.isBlank()) session.text(R.string.server_http_no_json, response.code) else session.text(R.string.server_non_json, response.code, compact))
                }
                ApiResponse(response.code, json, session.text(R.string.request_failed))
            } }.getOrElse { ApiResponse(0, JSONObject().put("ok", false).put("error", session.text(R.string.network_error)), session.text(R.string.request_failed)) }
    }
}

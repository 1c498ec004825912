/*
 * Keeps one shared receipt-settings value in memory and in shared preferences, and caches a
 * downloaded logo on disk. Each public settings call first runs init, which loads the stored
 * revision and JSON once. save accepts only a revision at least as new as the current one,
 * persists it and publishes it through the state flow. needsCheck and markChecked track a
 * 30-second window, and cachedLogo reads back only what cacheLogo recorded.
 */
package com.ixvolix.cargo.core

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object BonReceiptSettingsStore {
    private const val PREF = "bon_receipt_shared_v1"
    /**
     * In milliseconds: a check at 1,000 makes needsCheck true again from 31,000, and the initial
     * checkedAt of 0 makes the first call true.
     */
    private const val CHECK_TTL = 30_000L
    private val lock = Any()
    private val _settings = MutableStateFlow(BonReceiptSettings())
    val settings: StateFlow<BonReceiptSettings> = _settings

    private var initialized = false
    private var revision = 0L
    private var checkedAt = 0L

    fun current(context: Context): BonReceiptSettings {
        init(context)
        return _settings.value
    }

    fun version(context: Context): Long {
        init(context)
        return synchronized(lock) { revision }
    }

    fun needsCheck(context: Context, force: Boolean = false): Boolean {
        init(context)
        return synchronized(lock) { force || System.currentTimeMillis() - checkedAt >= CHECK_TTL }
    }

    fun markChecked(context: Context) {
        init(context)
        synchronized(lock) { checkedAt = System.currentTimeMillis() }
    }

    fun save(context: Context, value: BonReceiptSettings, newVersion: Long) {
        init(context)
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        synchronized(lock) {
            // An equal version still overwrites the content, while an older one, such as 4 after
            // 5, is dropped and leaves checkedAt unchanged.
            if (newVersion < revision) return
            revision = newVersion
            checkedAt = System.currentTimeMillis()
            prefs.edit()
                .putLong("version", revision)
                .putString("settings", value.asJson().toString())
                .apply()
            _settings.value = value
        }
    }

    private fun init(context: Context) {
        synchronized(lock) {
            if (initialized) return
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            revision = prefs.getLong("version", 0L)
            // Unparseable stored JSON is ignored, so the default settings stay in place while the
            // store still counts as initialized.
            prefs.getString("settings", null)?.let { raw ->
                runCatching { BonReceiptSettings.fromJson(JSONObject(raw)) }.getOrNull()?.let {
                    _settings.value = it
                }
            }
            initialized = true
        }
    }

    suspend fun cacheLogo(context: Context, url: String) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            if (url.isBlank() || !url.startsWith("https://logo-host.example/")) return@withContext
            // The download is skipped when this URL is already recorded and its file still exists.
            if (prefs.getString("logo_cached_url", null) == url &&
                File(app.filesDir, "bon_receipt_logo.png").isFile
            ) return@withContext
            // Any failure, including the checks below, is swallowed here, so a failed download
            // records no new URL.
            runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 10000
                    // With redirects off, a 3xx response fails the HTTP_OK check below.
                    instanceFollowRedirects = false
                }
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val bytes = connection.inputStream.use { input ->
                        ByteArrayOutputStream().use { output ->
                            val buf = ByteArray(8192)
                            var total = 0
                            while (true) {
                                val read = input.read(buf)
                                if (read < 0) break
                                total += read
                                // Download is capped at 2,000,000 bytes
                                check(total <= 2_000_000)
                                output.write(buf, 0, read)
                            }
                            output.toByteArray()
                        }
                    }
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: error("Not a bitmap")
                    // Decoding only validates the image, and the raw bytes are what get written,
                    // not a re-encoded bitmap.
                    check(bitmap.width in 1..2048 && bitmap.height in 1..2048)
                    bitmap.recycle()
                    val tmp = File(app.filesDir, "bon_receipt_logo.png.tmp")
                    tmp.writeBytes(bytes)
                    val target = File(app.filesDir, "bon_receipt_logo.png")
                    // The bytes go to a temp file first and are renamed over the target; if the
                    // rename fails, they are written directly.
                    if (!tmp.renameTo(target)) { target.writeBytes(bytes); tmp.delete() }
                    // The URL is recorded only after the file is written, so cachedLogo matches
                    // only a completed download.
                    prefs.edit().putString("logo_cached_url", url).apply()
                } finally { connection.disconnect() }
            }
        }
    }

    /**
     * Returns null for a blank URL or one that differs from the recorded URL; otherwise it decodes
     * the file, which can still yield null.
     */
    fun cachedLogo(context: Context, url: String): Bitmap? =
        if (url.isBlank() || context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("logo_cached_url", null) != url) {
            null
        } else {
            android.graphics.BitmapFactory.decodeFile(
                File(context.applicationContext.filesDir, "bon_receipt_logo.png").absolutePath
            )
        }
}

/*
 * Asks a remote JSON endpoint for a newer APK, downloads it into the app cache, checks it and
 * passes it to the system installer. Each release is tracked in shared preferences by its
 * fingerprint, at four stages: cached, waiting for install permission, pending and applied. The
 * usual order is checkForUpdate, then download or findCachedDownload, then a permission check,
 * then install. install stores the package's current lastUpdateTime. syncSuccessfulInstall runs at
 * construction and before each check, and it marks the release applied once that time has grown.
 * The companion object holds a process-wide scope and StateFlow so any screen can start and watch
 * a download.
 */
package com.ixvolix.cargo.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.ixvolix.cargo.R
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AppUpdateManager(private val context: Context) {
    data class UpdateInfo(
        val serial: Long,
        val fileName: String,
        val apkUrl: String,
        val sizeBytes: Long,
        val modifiedAt: Long
    ) {
        /**
         * Identifies a release for every stored marker; serial is left out, so two responses that
         * differ only in serial count as the same update, e.g. "amb7.apk|1000|42".
         */
        val fingerprint: String get() = "$fileName|$sizeBytes|$modifiedAt"
    }

    data class DownloadedUpdate(
        val info: UpdateInfo,
        val file: File
    )

    /**
     * Carries a user-facing message built from string resources, for server, response and metadata
     * failures found by checkForUpdate.
     */
    class UpdateCheckException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)

    /**
     * Holds only fingerprint strings and one timestamp; every write uses apply, so it is
     * asynchronous.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        /**
         * Picks up an install that finished while no manager existed, before any caller reads the
         * markers.
         */
        syncSuccessfulInstall()
    }

    /**
     * Asks the update server for the latest APK; returns null when nothing newer
     * than the last applied update is offered.
     */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        // Syncing first means a just-installed release is already recorded as applied when the
        // result is compared below.
        syncSuccessfulInstall()
        // The timestamp makes each request URL unique, so no cache can answer it.
        val endpoint = UPDATE_ENDPOINT + "?check=" + System.currentTimeMillis()
        val connection = openGet(endpoint, acceptJson = true)
        try {
            val code = connection.responseCode
            // Either stream may be null; the body then becomes the empty string, which the JSON
            // checks below reject.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                ?: ""
            if (code !in 200..299) {
                throw UpdateCheckException(context.getString(R.string.update_server_http, code))
            }

            // Trims, drops a leading byte-order mark and trims again, so whitespace on either side
            // of the mark is ignored.
            val json = body.trim()
                .removePrefix("\uFEFF")
                .trim()
            // A body that is not an object, such as an HTML error page, gets the no-JSON message
            // instead of a parse error.
            if (!json.startsWith("{")) {
                throw UpdateCheckException(context.getString(R.string.update_server_no_json))
            }
            val parsed = try {
                JSONObject(json)
            } catch (e: Exception) {
                throw UpdateCheckException(context.getString(R.string.update_server_invalid_json), e)
            }

            if (!parsed.optBoolean("ok", false)) {
                // A missing or false "ok" counts as failure; the server's own error text wins and
                // the generic message is used only when it is blank.
                throw UpdateCheckException(parsed.optString("error").ifBlank { context.getString(R.string.update_server_error) })
            }
            if (!parsed.optBoolean("available", false)) {
                // With nothing on offer, any leftover waiting-for-permission marker from an
                // earlier release is cleared.
                clearWaitingInstallPermission()
                return@withContext null
            }

            // Missing fields default to 0 or "", which validateRemoteMetadata then rejects.
            val info = UpdateInfo(
                serial = parsed.optLong("serial", 0L),
                fileName = parsed.optString("file", "").trim(),
                apkUrl = parsed.optString("url", "").trim(),
                sizeBytes = parsed.optLong("size", 0L),
                modifiedAt = parsed.optLong("modified_at", 0L)
            )
            validateRemoteMetadata(info)
            // A release already recorded as applied is not offered again, even though the server
            // still lists it.
            return@withContext if (prefs.getString(KEY_APPLIED_FINGERPRINT, null) == info.fingerprint) null else info
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the earlier download only when the stored cached fingerprint matches and the file
     * exists, is non-empty, has the expected size and parses as this app's package; on any failed
     * check the marker is cleared, so the next download starts fresh.
     */
    fun findCachedDownload(info: UpdateInfo): DownloadedUpdate? {
        if (prefs.getString(KEY_CACHED_FINGERPRINT, null) != info.fingerprint) return null
        val file = File(File(context.cacheDir, APK_CACHE_DIR), info.fileName)
        if (!file.isFile || file.length() <= 0L) {
            clearCachedUpdate()
            return null
        }
        // The size is checked only when the metadata gives one; for example a 999-byte file
        // against sizeBytes 1000 is deleted.
        if (info.sizeBytes > 0L && file.length() != info.sizeBytes) {
            file.delete()
            clearCachedUpdate()
            return null
        }
        return try {
            if (readArchivePackageName(file) != context.packageName) {
                file.delete()
                clearCachedUpdate()
                null
            } else {
                DownloadedUpdate(info, file)
            }
        } catch (e: Exception) {
            file.delete()
            clearCachedUpdate()
            null
        }
    }

    suspend fun download(
        info: UpdateInfo,
        onProgress: (Int) -> Unit
    ): DownloadedUpdate = withContext(Dispatchers.IO) {
        findCachedDownload(info)?.let {
            // A cache hit still reports 100 on the main thread, as a finished download does.
            withContext(Dispatchers.Main) { onProgress(100) }
            return@withContext it
        }

        val directory = File(context.cacheDir, APK_CACHE_DIR).apply { mkdirs() }
        val target = File(directory, info.fileName)
        val temporary = File(directory, "${info.fileName}.part")
        // Old partial and final files and the cached marker are removed before writing, so the
        // marker never points at a half-written file.
        if (temporary.exists()) temporary.delete()
        if (target.exists()) target.delete()
        clearCachedUpdate()

        // Query parameters keep caches from serving a stale APK.
        val downloadUrl = info.apkUrl +
            (if (info.apkUrl.contains('?')) "&" else "?") +
            "modified=${info.modifiedAt}&t=${System.currentTimeMillis()}"
        // For an apkUrl that already has a query, such as ".../amb7.apk?v=2", the extra parameters
        // are joined with "&" instead of "?".
        val connection = openGet(downloadUrl, acceptJson = false)
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException(context.getString(R.string.apk_download_http, code))
            }
            val contentLength = connection.contentLengthLong
            // Content-Length is -1 when the server does not send it, and then sizeBytes is used;
            // if both are not positive, only the final 100 is reported.
            val expected = if (contentLength > 0) contentLength else info.sizeBytes
            BufferedInputStream(connection.inputStream).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; the buffer is never empty, so 0 does
                        // not occur in practice.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (expected > 0) {
                            // Multiplying before dividing keeps precision: 1,572,864 of 5,242,880
                            // bytes gives 30; the clamp covers a body longer than expected.
                            val percent = (copied * 100 / expected).toInt().coerceIn(0, 100)
                            // One switch to the main thread per 32 KiB chunk read.
                            withContext(Dispatchers.Main) { onProgress(percent) }
                        }
                    }
                    // Flushes the bytes to disk before the size check and rename rely on them.
                    output.fd.sync()
                }
            }

            // Compared with the metadata size, not Content-Length, so a short body from the server
            // is rejected.
            if (info.sizeBytes > 0 && temporary.length() != info.sizeBytes) {
                temporary.delete()
                throw IllegalStateException(context.getString(R.string.apk_incomplete))
            }
            // renameTo can fail, for example if the target cannot be replaced; copying and then
            // deleting gives the same result.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            // An archive that is not this app's package is deleted, so it is never cached or
            // installed.
            if (readArchivePackageName(target) != context.packageName) {
                target.delete()
                throw IllegalStateException(context.getString(R.string.apk_wrong_app))
            }
            // Written only after every check has passed, which is what lets findCachedDownload
            // rely on it.
            prefs.edit().putString(KEY_CACHED_FINGERPRINT, info.fingerprint).apply()
            withContext(Dispatchers.Main) { onProgress(100) }
            DownloadedUpdate(info, target)
        } finally {
            connection.disconnect()
        }
    }

    fun canRequestPackageInstalls(): Boolean {
        // Before Android O there is no per-app install permission, so installs are always allowed;
        // a SecurityException is read as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            context.packageManager.canRequestPackageInstalls()
        } catch (e: SecurityException) {
            false
        }
    }

    fun unknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * Records which release stopped for lack of permission; install, a successful sync or a check
     * with nothing available clears it.
     */
    fun markWaitingForInstallPermission(downloaded: DownloadedUpdate) {
        prefs.edit()
            .putString(KEY_WAITING_PERMISSION_FINGERPRINT, downloaded.info.fingerprint)
            .apply()
    }

    fun isWaitingForInstallPermission(info: UpdateInfo): Boolean =
        prefs.getString(KEY_WAITING_PERMISSION_FINGERPRINT, null) == info.fingerprint

    fun clearWaitingInstallPermission() {
        prefs.edit().remove(KEY_WAITING_PERMISSION_FINGERPRINT).apply()
    }

    fun install(downloaded: DownloadedUpdate) {
        if (!downloaded.file.isFile) {
            throw IllegalStateException(context.getString(R.string.update_file_missing))
        }
        // The pending fingerprint and the package's current lastUpdateTime are stored before the
        // installer opens, because starting the activity does not mean the install succeeded;
        // syncSuccessfulInstall later compares the times.
        prefs.edit()
            .putString(KEY_PENDING_FINGERPRINT, downloaded.info.fingerprint)
            .putLong(KEY_PENDING_PREVIOUS_UPDATE_TIME, currentPackageLastUpdateTime())
            .remove(KEY_WAITING_PERMISSION_FINGERPRINT)
            .apply()

        // The authority must match a FileProvider declared with it whose paths include the cache
        // folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            downloaded.file
        )
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The clip carries the same URI so the read grant is applied to it as well.
            clipData = ClipData.newRawUri("Freightline update", uri)
            // NEW_TASK is required because context need not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also(context::startActivity)
    }


    private fun syncSuccessfulInstall() {
        // With no pending fingerprint, or no stored time, nothing has been installed through
        // install, and the method returns without changes.
        val fingerprint = prefs.getString(KEY_PENDING_FINGERPRINT, null)
            ?.takeIf { it.isNotBlank() }
            ?: return
        val previousUpdateTime = prefs.getLong(KEY_PENDING_PREVIOUS_UPDATE_TIME, 0L)
        if (previousUpdateTime <= 0L) {
            return
        }
        val currentUpdateTime = currentPackageLastUpdateTime()
        // A later lastUpdateTime, such as stored 1000 and now 2000, is taken as the pending
        // release having been installed; a cancelled install leaves the time unchanged and the
        // pending marker in place.
        if (currentUpdateTime > previousUpdateTime) {
            prefs.edit()
                .putString(KEY_APPLIED_FINGERPRINT, fingerprint)
                .remove(KEY_PENDING_FINGERPRINT)
                .remove(KEY_PENDING_PREVIOUS_UPDATE_TIME)
                .remove(KEY_CACHED_FINGERPRINT)
                .remove(KEY_WAITING_PERMISSION_FINGERPRINT)
                .apply()
            // The cached APK is no longer needed once applied, so the whole update folder is
            // removed.
            File(context.cacheDir, APK_CACHE_DIR).deleteRecursively()
        }
    }

    private fun clearCachedUpdate() {
        prefs.edit().remove(KEY_CACHED_FINGERPRINT).apply()
    }

    /**
     * Required are a positive serial and size and a non-blank name and URL. The name must be
     * "amb", digits and ".apk" in any case, so "AMB12.apk" passes and "amb.apk" fails. The URL
     * must use https on a listed host, compared in lowercase.
     */
    private fun validateRemoteMetadata(info: UpdateInfo) {
        if (
            info.serial <= 0L ||
            info.fileName.isBlank() ||
            info.apkUrl.isBlank() ||
            info.sizeBytes <= 0L
        ) {
            throw UpdateCheckException(context.getString(R.string.update_metadata_invalid))
        }
        // The pattern also rules out path separators, so File(directory, fileName) always stays
        // inside the update folder.
        if (!info.fileName.matches(Regex("(?i)^amb\\d+\\.apk$"))) {
            throw UpdateCheckException(context.getString(R.string.apk_filename_invalid, info.fileName))
        }
        val uri = Uri.parse(info.apkUrl)
        val host = uri.host?.lowercase()
        if (uri.scheme != "https" || host !in ALLOWED_HOSTS) {
            throw UpdateCheckException(context.getString(R.string.update_url_invalid))
        }
    }

    private fun readArchivePackageName(apk: File): String {
        // Signing information is requested, but only the package name is read from the result.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo returns null for a file it cannot parse, which becomes an
        // exception here.
        return context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?.packageName
            ?: throw IllegalStateException(context.getString(R.string.apk_invalid))
    }

    private fun currentPackageLastUpdateTime(): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime

    /**
     * Only configures the request; the connection is made when responseCode or a stream is first
     * read.
     */
    private fun openGet(url: String, acceptJson: Boolean): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connect times out after 10 seconds, and each read after 60 seconds.
            connectTimeout = 10_000
            readTimeout = 60_000
            useCaches = false
            setRequestProperty("Accept", if (acceptJson) "application/json" else "application/vnd.android.package-archive, */*")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("User-Agent", "Freightline-Android-Updater")
            // HttpURLConnection follows redirects only within the same protocol, so an https
            // request is not switched to http.
            instanceFollowRedirects = true
        }

    companion object {
        const val UPDATE_ENDPOINT = "https://updates.example/app-updates/latest.php"
        private const val PREFS = "amb_app_updates"
        private const val KEY_CACHED_FINGERPRINT = "cached_update_fingerprint"
        private const val KEY_APPLIED_FINGERPRINT = "applied_update_fingerprint"
        private const val KEY_PENDING_FINGERPRINT = "pending_update_fingerprint"
        private const val KEY_PENDING_PREVIOUS_UPDATE_TIME = "pending_previous_update_time"
        private const val KEY_WAITING_PERMISSION_FINGERPRINT = "waiting_install_permission_fingerprint"
        private const val APK_CACHE_DIR = "app-updates"
        private val ALLOWED_HOSTS = setOf("updates.example", "www.updates.example")

        /**
         * SupervisorJob keeps one failed download from cancelling the scope, so later downloads
         * can still launch in it.
         */
        val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Shared by every manager instance, so any screen can watch one download's progress and
         * result.
         */
        val downloadState = MutableStateFlow<GlobalDownloadState>(GlobalDownloadState.Idle)

        fun startDownload(context: Context, manager: AppUpdateManager, info: UpdateInfo) {
            // A call made while a download is running is ignored and does not start a second one.
            if (downloadState.value is GlobalDownloadState.Downloading) return
            downloadState.value = GlobalDownloadState.Downloading(info, 0)
            downloadScope.launch {
                try {
                    // Each progress percentage becomes a new Downloading value, and any exception
                    // becomes Error with the same info.
                    val downloaded = manager.download(info) { p ->
                        downloadState.value = GlobalDownloadState.Downloading(info, p)
                    }
                    downloadState.value = GlobalDownloadState.Finished(downloaded)
                } catch (e: Exception) {
                    downloadState.value = GlobalDownloadState.Error(info, e)
                }
            }
        }

        fun resetDownloadState() {
            // Moves back to Idle, for example after a Finished or Error result has been handled.
            downloadState.value = GlobalDownloadState.Idle
        }
    }

    /**
     * Covers each stage a download moves through; Downloading keeps its progress from 0 to 100.
     */
    sealed interface GlobalDownloadState {
        data object Idle : GlobalDownloadState
        data class Downloading(val info: UpdateInfo, val progress: Int) : GlobalDownloadState
        data class Finished(val downloaded: DownloadedUpdate) : GlobalDownloadState
        data class Error(val info: UpdateInfo, val error: Throwable) : GlobalDownloadState
    }
}

/*
 * Keeps receiving jobs on device storage and schedules their background uploads. Each job is a
 * folder holding a job.json manifest and copied photos. stage builds the folder under a staging
 * name and renames it into place, so listings only see committed jobs. update, refresh and prune
 * work under one lock and republish the sorted job list through entries. schedule enqueues one
 * unique WorkManager request per job id, recover re-enqueues a user's unfinished jobs, and retry
 * resets a job to queued before replacing its request.
 */
package com.ixvolix.cargo.core

import android.content.Context
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object FastReceivingOutbox {
    /**
     * Guards every listing and every read-modify-write of the folder tree; the suspend callers
     * take it on the IO dispatcher.
     */
    private val fileLock = Any()
    /**
     * Newest-first snapshot of committed jobs, republished by refreshLocked after each stage,
     * update and prune.
     */
    private val _entries = MutableStateFlow<List<QueuedReceiving>>(emptyList())
    val entries: StateFlow<List<QueuedReceiving>> = _entries

    private fun root(context: Context) = File(context.applicationContext.filesDir, "fast_receiving_outbox")
    fun photoFile(context: Context, job: QueuedReceiving, name: String): File = File(File(root(context), job.id), name)

    private fun manifest(folder: File) = AtomicFile(File(folder, "job.json"))

    /**
     * A missing, partial or unparsable manifest yields null, so listLocked drops that folder
     * instead of failing.
     */
    private fun load(folder: File): QueuedReceiving? =
        runCatching { manifest(folder).openRead().use { QueuedReceiving.fromJson(JSONObject(it.reader(Charsets.UTF_8).readText())) } }.getOrNull()

    // Staging folders hold jobs that are not committed yet and are skipped.
    private fun listLocked(context: Context): List<QueuedReceiving> =
        root(context).listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith("staging-") }
            .mapNotNull(::load)
            .sortedByDescending { it.createdAt }

    private fun refreshLocked(context: Context) { _entries.value = listLocked(context) }
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) { synchronized(fileLock) { refreshLocked(context) } }

    fun get(context: Context, id: String): QueuedReceiving? = synchronized(fileLock) {
        // Only a 36-character string of hex digits and dashes, the shape of the ids stage creates,
        // reaches the disk; an id like "../x" returns null.
        if (id.matches(Regex("[a-fA-F0-9-]{36}"))) load(File(root(context), id)) else null
    }

    /**
     * Returns null when the job's manifest cannot be loaded. The edit runs while the lock is held,
     * so concurrent updates to one job apply one after another.
     */
    fun update(context: Context, id: String, edit: (QueuedReceiving) -> QueuedReceiving): QueuedReceiving? = synchronized(fileLock) {
        val folder = File(root(context), id)
        val current = load(folder) ?: return null
        val next = edit(current)
        writeAtomic(folder, next)
        refreshLocked(context)
        next
    }

    /**
     * AtomicFile replaces job.json only on finishWrite; failWrite discards a partial write and
     * leaves the previous manifest in place.
     */
    private fun writeAtomic(folder: File, job: QueuedReceiving) {
        if (!folder.isDirectory && !folder.mkdirs()) error("Unable to create receiving data directory")
        val file = manifest(folder)
        val handle = file.startWrite()
        try { handle.write(job.toJson().toString().toByteArray(Charsets.UTF_8)); file.finishWrite(handle) }
        catch (failure: Throwable) { file.failWrite(handle); throw failure }
    }

    suspend fun stage(
        context: Context, session: SessionStore, name: String, phone: String, description: String,
        itemType: String, categoryId: Int, cbm: Double?, selectedCustomerId: Int, allowNewSameName: Boolean,
        sourcePhotos: List<File>
    ): QueuedReceiving = withContext(Dispatchers.IO) {
        val user = session.user
        // A missing user counts as id 0 and fails this check.
        require(user?.id ?: 0 > 0) { "Please log in before receiving" }
        require(sourcePhotos.size <= 2) { "At most two photos" }
        require(name.isNotBlank() && phone.isNotBlank()) { "Name and phone required" }
        val id = UUID.randomUUID().toString()
        val rootDir = root(context)
        if (!rootDir.isDirectory && !rootDir.mkdirs()) error("Unable to initialize offline queue")
        // Photos and manifest are written into a staging folder that is renamed into place at the end.
        val staging = File(rootDir, "staging-$id"); if (!staging.mkdirs()) error("Unable to stage receiving")
        try {
            val names = mutableListOf<String>()
            sourcePhotos.forEachIndexed { index, source ->
                if (!source.isFile || source.length() <= 0L) error("Photo ${index + 1} is unavailable")
                // Unknown or missing extensions become jpg, so "scan.tiff" is stored as
                // image_1.jpg. The original case is kept, so "a.PNG" becomes image_1.PNG.
                val extension = source.extension.takeIf { it.lowercase() in setOf("jpg", "jpeg", "png", "webp", "heic") } ?: "jpg"
                val target = File(staging, "image_${index + 1}.$extension")
                // Syncing each photo to disk happens before the manifest that names it is written.
                source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
                if (target.length() <= 0L) error("Photo could not be staged")
                names += target.name
            }
            val job = QueuedReceiving(
                id, session.user!!.id, SessionStore.normalizeBase(session.apiBase), name, phone, description, itemType,
                categoryId, cbm, selectedCustomerId, allowNewSameName, names, System.currentTimeMillis(),
                UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()
            )
            synchronized(fileLock) {
                writeAtomic(staging, job)
                // The rename makes the job visible to listLocked in one step. Any failure up to
                // this point deletes the staging folder in the catch below.
                if (!staging.renameTo(File(rootDir, id))) error("Unable to commit receiving to device storage")
                refreshLocked(context)
            }
            job
        } catch (failure: Throwable) {
            staging.deleteRecursively(); throw failure
        }
    }

    /**
     * The unique name is tied to the job id. KEEP leaves an existing request for that job alone,
     * while REPLACE cancels it and enqueues this one. Retries back off exponentially from 30
     * seconds. The request runs expedited when quota allows and as regular work otherwise.
     */
    fun schedule(context: Context, id: String, replace: Boolean = false) {
        val request = OneTimeWorkRequest.Builder(FastReceivingUploadWorker::class.java)
            .setInputData(Data.Builder().putString("receiving_id", id).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("fast_receiving_upload").build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "fast_receiving_$id", if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request
        )
    }

    suspend fun recover(context: Context, userId: Int) {
        // Refreshing entries and reading the list happen in one locked step, so both see the same
        // folders.
        val jobs = withContext(Dispatchers.IO) { synchronized(fileLock) { refreshLocked(context); listLocked(context) } }
        // Because schedule uses KEEP here, jobs that already have work enqueued are not queued
        // twice.
        jobs.filter { it.ownerId == userId && it.status !in setOf("completed", "needs_attention") }.forEach { schedule(context, it.id) }
    }

    fun retry(context: Context, id: String) {
        // A completed job is left unchanged. The next line still replaces the work request, even
        // when the job is completed or its manifest is missing.
        update(context, id) { if (it.status != "completed") it.copy(status = "queued", error = "") else it }
        schedule(context, id, replace = true)
    }

    suspend fun prune(context: Context) = withContext(Dispatchers.IO) {
        synchronized(fileLock) {
            // Pruning at 10:00 removes completed jobs created before 10:00 the previous day. Jobs
            // with any other status are kept regardless of age.
            val cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)
            listLocked(context).filter { it.status == "completed" && it.createdAt < cutoff }.forEach { File(root(context), it.id).deleteRecursively() }
            refreshLocked(context)
        }
    }
}

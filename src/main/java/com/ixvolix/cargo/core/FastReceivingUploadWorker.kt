/*
 * Uploads one queued fast receiving to the backend as a retryable background job, stepping through
 * customer, shipment and package creation while persisting each new backend id to the outbox
 * entry. A later run resumes from whichever ids are already saved. Server errors are sorted into
 * retryable and terminal outcomes, and each outcome is recorded on the queued entry's status and
 * error text.
 */
package com.ixvolix.cargo.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The upload state machine for one queued fast receiving. Before creating a customer it searches backend
 * phone/name matches so an interrupted customer creation cannot create a duplicate; before adding the package
 * it lists shipment items so an interrupted confirmation cannot add the same package twice.
 */
class FastReceivingUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    companion object {
        /**
         * Lives in the companion object, so every worker instance in the process shares it, and
         * queued receivings upload one at a time.
         */
        private val uploadMutex = Mutex()
    }

    override suspend fun doWork(): Result = uploadMutex.withLock { runUpload() }

    private suspend fun runUpload(): Result {
        // Carries the HTTP-style status so the catch block can decide between retrying and
        // stopping.
        class ServerFailure(val code: Int, message: String) : Exception(message)

        // Compares names loosely: "  José   MBALA " becomes "jose mbala" by stripping accents,
        // lowercasing and collapsing whitespace.
        fun normalized(value: String): String = value.trim()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")

        val id = inputData.getString("receiving_id") ?: return Result.failure()
        val outbox = FastReceivingOutbox
        var job = outbox.get(applicationContext, id) ?: return Result.failure()

        // Persists a change to the queued receiving and keeps the local copy in sync.
        fun save(change: (QueuedReceiving) -> QueuedReceiving) {
            // If the outbox update yields null, the previous local copy is kept rather than losing
            // the job.
            job = outbox.update(applicationContext, id, change) ?: job
        }

        // A rerun of an already finished receiving succeeds at once without touching the backend.
        if (job.status == "completed") return Result.success()
        val session = SessionStore(applicationContext)
        val token = session.token
        // Uploading requires the same user and normalized API base that queued the job; otherwise
        // it retries, so it can finish after the right account signs in.
        if (token.isNullOrBlank() || session.user?.id != job.ownerId ||
            SessionStore.normalizeBase(session.apiBase) != job.apiBase
        ) {
            outbox.update(applicationContext, id) {
                it.copy(status = "retrying", error = "Sign in with the original warehouse account to finish upload")
            }
            return Result.retry()
        }
        val repo = AmbCargoRepository(session)
        try {
            save { it.copy(status = "uploading", error = "") }
            // A customer id saved by an earlier run takes precedence over the one picked in the
            // form; zero or less means neither exists.
            var customerId = if (job.customerId > 0) job.customerId else job.selectedCustomerId
            if (customerId <= 0) {
                val lookup = repo.customers(job.name, true)
                if (!lookup.isSuccess) throw ServerFailure(lookup.status, lookup.error ?: "Customer lookup failed")
                val candidates = lookup.value.orEmpty().filter { normalized(it.fullName) == normalized(job.name) }
                // Prefers the single same-name candidate whose phone digits match, so "+243 81"
                // matches "24381". Otherwise it accepts a lone same-name candidate only if that
                // customer has no phone.
                val match = candidates.singleOrNull { it.phone.filter(Char::isDigit) == job.phone.filter(Char::isDigit) }
                    ?: candidates.singleOrNull()?.takeIf { it.phone.isBlank() }
                if (match != null) customerId = match.id
                else {
                    // A same-name customer with a different phone stops the upload as a terminal
                    // 422 unless the job allows a new customer with the same name.
                    if (candidates.isNotEmpty() && !job.allowNewSameName)
                        throw ServerFailure(422, "Name already exists with a different phone. Review this receiving.")
                    val created = repo.createCustomer(
                        job.name, job.phone, "", "", "Kinshasa", "DRC Congo", "fr", job.customerRequestId
                    )
                    val newId = created.value ?: 0
                    if (!created.isSuccess || newId <= 0)
                        throw ServerFailure(created.status, created.error ?: "Customer could not be created")
                    customerId = newId
                }
                // Saved before the shipment step so a retry skips the lookup and creation.
                save { it.copy(customerId = customerId) }
            }
            var shipmentId = job.shipmentId
            if (shipmentId <= 0) {
                val created = repo.createShipment(
                    customerId, job.name, job.phone, "", "", job.name, job.phone, "", "Kinshasa, DRC Congo",
                    requestId = job.shipmentRequestId
                )
                val newId = created.value ?: 0
                if (!created.isSuccess || newId <= 0)
                    throw ServerFailure(created.status, created.error ?: "Shipment could not be created")
                shipmentId = newId
                // Persisted immediately so an interruption after this point reuses the shipment
                // instead of creating another.
                save { it.copy(shipmentId = shipmentId) }
            }
            val existing = repo.shipment(shipmentId, true)
            if (!existing.isSuccess) throw ServerFailure(existing.status, existing.error ?: "Cannot inspect saved shipment")
            // Packages are added only while the shipment has no items, so one package is added per
            // receiving even across retries.
            if (existing.value!!.items.isEmpty()) {
                val photos = job.photoNames.map { name ->
                    val file = outbox.photoFile(applicationContext, job, name)
                    // A missing or empty photo is reported as 422, which makes the job terminal
                    // instead of retrying forever.
                    if (!file.isFile || file.length() == 0L) throw ServerFailure(422, "Saved photo missing on this device: $name")
                    file
                }
                val manualNote = job.manualCbm?.let { "; CBM estimate per package: $it m3 (unmeasured dimensions)" } ?: ""
                val notes = "Fast warehouse receiving${manualNote}"
                // The category is sent only for general items; other types send 0.
                val category = if (job.itemType == "general") job.categoryId else 0
                // Creation time sent in a fixed wire format and time zone.
                val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
                    // For example, a createdAt at midnight UTC is sent as "...T08:00:00+08:00".
                    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                }.format(Date(job.createdAt))
                val uploaded = repo.addPhysicalItems(
                    shipmentId, job.itemRequestId, job.description, 1, 0.0, 0.0, 0.0, 0.0, category,
                    notes, photos, job.itemType,
                    manualCbm = job.manualCbm,
                    fastReceiving = true,
                    receivedAt = timestamp
                )
                if (!uploaded.isSuccess) {
                    // Recover from a successful response that disappeared after the server database commit.
                    val reconciled = repo.shipment(shipmentId, true)
                    // A failed response is accepted only if a fresh read shows the shipment now
                    // has items.
                    if (!reconciled.isSuccess || reconciled.value?.items.orEmpty().isEmpty())
                        throw ServerFailure(uploaded.status, uploaded.error ?: "Package upload not confirmed")
                }
            }
            // Re-reads the shipment even on the success path, so the job is marked completed only
            // when the server shows at least one item.
            val verified = repo.shipment(shipmentId, true)
            if (!verified.isSuccess || verified.value?.items.orEmpty().isEmpty())
                throw ServerFailure(verified.status, verified.error ?: "Package not yet confirmed by server")
            save {
                it.copy(customerId = customerId, shipmentId = shipmentId, status = "completed", error = "")
            }
            return Result.success()
        } catch (cancel: CancellationException) {
            // Rethrown before the generic handler so cancellation of the work is not recorded as a
            // retry.
            throw cancel
        } catch (error: ServerFailure) {
            // Most 4xx statuses are terminal: 422 leads to needs_attention and failure. Timeout,
            // too-early, rate-limit, 5xx and status 0 lead to a retry.
            val terminal = error.code in 400..499 && error.code !in setOf(408, 425, 429)
            save {
                it.copy(status = if (terminal) "needs_attention" else "retrying", error = error.message.orEmpty())
            }
            return if (terminal) Result.failure() else Result.retry()
        } catch (error: Exception) {
            save {
                it.copy(status = "retrying", error = error.message ?: "Upload interrupted, retry scheduled")
            }
            return Result.retry()
        }
    }
}

package com.ixvolix.cargo.core

import com.ixvolix.cargo.util.cargoImageMime
import java.io.File
import org.json.JSONObject

/**
 * Each method makes one API call and turns the reply into an ApiResult: a value on success,
 * otherwise the server's error and status.
 */
class AmbCargoRepository(private val api: ApiClient) {

    suspend fun reviewDailyReceiving(row: DailyReceivingRow): ApiResult<Boolean> {
        // The report row is identified by the shipment id in the path together with this date, so
        // both must match.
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
        val r = api.postJson(
            "receiving/daily-report/${row.shipmentId}/photo/$itemId/$photoId/remove", body,
        )
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    /** Добавляет лейбл [requestId] к посылке; в ответе — item_code. */
    suspend fun addDailyPackageLabel(row: DailyReceivingRow, requestId: String): ApiResult<String> {
        val body = JSONObject().put("date", row.date).put("request_id", requestId)
        val r = api.postJson("receiving/daily-report/${row.shipmentId}/add-label", body)
        // A reply without item_code still counts as success here.
        return if (r.ok) ApiResult(r.json.optString("item_code")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun closeDailyReceiving(date: String, expectedCount: Int): ApiResult<Int> {
        val body = JSONObject().put("date", date).put("expected_count", expectedCount)
        val r = api.postJson("receiving/daily-report/close", body)
        // optInt yields 0 when handoff_count is absent, so a successful close can report zero.
        return if (r.ok) ApiResult(r.json.optInt("handoff_count")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun completeReceiving(shipmentId: Int): ApiResult<String> {
        val r = api.postJson("shipments/$shipmentId/receiving-complete", JSONObject())
        // A reply without bon_url still counts as success.
        return if (r.ok) ApiResult(r.json.optString("bon_url")) else ApiResult(error = r.error, status = r.status)
    }

    suspend fun setQuote(shipmentId: Int, amount: Double, currency: String): ApiResult<Boolean> {
        val body = JSONObject().put("quote_amount", amount).put("quote_currency", currency)
        val r = api.postJson("shipments/$shipmentId/quote", body)
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

}

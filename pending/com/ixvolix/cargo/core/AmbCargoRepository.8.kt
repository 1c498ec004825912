package com.ixvolix.cargo.core

import com.ixvolix.cargo.util.cargoImageMime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(private val api: ApiClient) {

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
        weightTonnes: Double,
        carYear: Int,
        carMake: String?,
        carColor: String?,
        onUploadProgress: ((Int) -> Unit)? = null,
        manualCbm: Double? = null,
        fastReceiving: Boolean = false,
        receivedAt: String = "",
    ): ApiResult<List<String>> {
        // Zero is sent as "0" rather than Double's "0.0"; other values use Double.toString.
        fun dimensionValue(value: Double): String = if (value == 0.0) "0" else value.toString()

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
        // received_at is sent only for fast receiving and only when not blank.
        if (fastReceiving && !receivedAt.isBlank()) {
            fields["received_at"] = receivedAt
        }
        // When all three dimensions are zero, they are also sent under the plain length, width and
        // height keys.
        if (lengthCm == 0.0 && widthCm == 0.0 && heightCm == 0.0) {
            fields["length"] = "0"
            fields["width"] = "0"
            fields["height"] = "0"
        }
        // Zero, negative, NaN and infinite values send no CBM; a valid one goes under both
        // manual_cbm and cbm.
        if (manualCbm != null && manualCbm > 0 && manualCbm.isFinite()) {
            fields["manual_cbm"] = manualCbm.toString()
            fields["cbm"] = manualCbm.toString()
        }
        // The map yields one file per photo in the same order, which the cleanup's index pairing
        // relies on.
        val optimized = withContext(Dispatchers.Default) {
            photos.map { optimizePhotoFileForUpload(it, ctx) }
        }
        val parts = optimized.map { f -> UploadPart("photos[]", f, cargoImageMime(f)) }
        try {
            val r = api.postMultipart(
                "shipments/$shipmentId/items",
                fields,
                parts,
                onUploadProgress = onUploadProgress,
            )
            if (!r.ok) return ApiResult(null, r.error, r.status)
            // Entries may be objects carrying item_code or bare strings; blank or other entries
            // are skipped, and a missing array gives an empty list.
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
            mapOf("date" to date),
            silentAuthFailure = true,
        )
        if (!r.ok) {
            return ApiResult(null, r.error, r.status)
        }
        return ApiResult(dailySnapshot(r.json), null, 0)
    }

    suspend fun saveDailyReceiving(row: DailyReceivingRow, fields: JSONObject): ApiResult<Boolean> {
        // apply adds date to the caller's JSONObject itself, so the caller sees it afterwards.
        val body = fields.apply {
            put("date", row.date)
        }
        val r = api.postJson("receiving/daily-report/${row.shipmentId}/save", body)
        if (!r.ok) {
            return ApiResult(null, r.error, r.status)
        }
        return ApiResult(true, null, 0)
    }

}

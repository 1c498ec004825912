package com.ixvolix.cargo.core

import com.ixvolix.cargo.util.cargoImageMime
import com.ixvolix.cargo.util.prepareCargoImageForUpload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AmbCargoRepository(
    val session: SessionStore,
    private val api: ApiClient,
) {
    // — Storage —
    suspend fun placeStorage(itemId: Int, locationId: Int, notes: String?): ApiResult<Boolean> {
        // org.json removes a key when put is given null, so a null notes leaves "notes" out of the
        // body.
        val body = JSONObject().put("item_id", itemId).put("location_id", locationId).put("notes", notes)
        val r = api.postJson("storage/place", body)
        return if (r.ok) ApiResult(true) else ApiResult(error = r.error, status = r.status)
    }

    // — Delivery POD —
    suspend fun completeDelivery(
        shipmentId: Int, receiverName: String, receiverIdType: String,
        receiverIdNumber: String, codes: List<String>, idPhoto: File, handoverPhoto: File,
        signatureData: String, notes: String, approveMissing: Boolean = false,
        missingReason: String = "", directHandover: Boolean = false,
    ): ApiResult<String> {
        // Codes go as one comma-joined string; an empty list yields an empty value.
        val fields = mutableMapOf("shipment_id" to shipmentId.toString(),
            "receiver_name" to receiverName, "receiver_id_type" to receiverIdType,
            "receiver_id_number" to receiverIdNumber, "scanned_codes" to codes.joinToString(","),
            "signature_data" to signatureData, "notes" to notes)
        // missing_reason is sent only together with approve_missing.
        if (approveMissing) { fields["approve_missing"] = "1"; fields["missing_reason"] = missingReason }
        if (directHandover) fields["direct_handover"] = "1"
        // Both images are processed on Dispatchers.Default, keeping this CPU-heavy work off the
        // caller's thread; both use the same 1600/80 settings.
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
            // prepareCargoImageForUpload may return the input file itself; deleting only when the
            // path differs keeps the caller's original photos.
            if (optimizedIdPhoto.absolutePath != idPhoto.absolutePath) runCatching { optimizedIdPhoto.delete() }
            if (optimizedHandoverPhoto.absolutePath != handoverPhoto.absolutePath) runCatching { optimizedHandoverPhoto.delete() }
        }
        return if (r.ok) ApiResult(r.json.optString("pod_url")) else ApiResult(error = r.error, status = r.status)
    }

}

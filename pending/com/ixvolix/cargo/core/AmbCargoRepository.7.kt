package com.ixvolix.cargo.core

import android.content.Context
import com.ixvolix.cargo.R
import java.net.URI
import org.json.JSONObject

/**
 * Wraps the shipment and container-loading endpoints, turning raw API replies into ApiResult
 * values with a message and HTTP status.
 */
class AmbCargoRepository(appContext: Context) {
    internal val session = SessionStore(appContext)
    private val api = ApiClient(session)

    suspend fun createShipment(
        customerId: Int,
        senderName: String,
        senderPhone: String,
        senderEmail: String,
        senderAddress: String,
        receiverName: String,
        receiverPhone: String,
        receiverEmail: String,
        receiverAddress: String,
        containerId: Int?,
        requestId: String,
    ): ApiResult<Int> {
        val body = JSONObject()
            .put("request_id", requestId)
            .put("customer_id", customerId)
            .put("sender_name", senderName)
            .put("sender_phone", senderPhone)
            .put("sender_email", senderEmail)
            .put("sender_address", senderAddress)
            .put("receiver_name", receiverName)
            .put("receiver_phone", receiverPhone)
            .put("receiver_email", receiverEmail)
            .put("receiver_address", receiverAddress)
        // A null container is left out of the body rather than sent as a JSON null.
        if (containerId != null) body.put("container_id", containerId)
        val result = api.postJson("shipments", body)
        // optInt gives 0 when the reply has no "id", so a success can still carry 0.
        return if (result.ok) ApiResult(result.json.optInt("id")) else ApiResult(error = result.error, errorStatus = result.status)
    }

    suspend fun updateShipmentParties(shipment: Shipment): ApiResult<Boolean> {
        val body = JSONObject()
            .put("sender_name", shipment.senderName)
            .put("sender_phone", shipment.senderPhone)
            .put("sender_email", shipment.senderEmail)
            .put("sender_address", shipment.senderAddress)
            .put("receiver_name", shipment.receiverName)
            .put("receiver_phone", shipment.receiverPhone)
            .put("receiver_email", shipment.receiverEmail)
            .put("receiver_address", shipment.receiverAddress)
        val result = api.postJson("shipments/${shipment.id}/parties", body)
        return if (result.ok) ApiResult(true) else ApiResult(error = result.error, errorStatus = result.status)
    }

    suspend fun assignContainer(shipmentId: Int, containerId: Int): ApiResult<Boolean> {
        val result = api.postJson("shipments/$shipmentId/container", JSONObject().put("container_id", containerId))
        return if (result.ok) {
            ApiResult(true)
        } else {
            ApiResult(
                error = result.json.optString("message").ifBlank { result.error },
                errorStatus = result.status,
            )
        }
    }

    suspend fun loadShipmentByScan(containerId: Int, rawCode: String): ApiResult<String> {
        val code = rawCode.trim().trim('\u0000').replace("\u001d", "").trim()
        if (code.isBlank()) return ApiResult(error = session.text(R.string.container_load_scan_first))
        if (code.startsWith("http://", ignoreCase = true) || code.startsWith("https://", ignoreCase = true)) {
            // Only URLs carrying a known code parameter are accepted
            val queryKeys = runCatching { URI(code).rawQuery.orEmpty() }
                .getOrDefault("")
                .split('&')
                .map { it.substringBefore('=').lowercase() }
                .toSet()
            val acceptedKeys = setOf("barcode", "item_code", "shipment_no", "code")
            if (queryKeys.none { it in acceptedKeys }) {
                return ApiResult(error = session.text(R.string.container_load_contact_qr), errorStatus = 422)
            }
        }
        val result = api.postJson(
            "containers/$containerId/scan-load-verified",
            JSONObject().put("code", code),
        )
        if (!result.ok) {
            val message = result.json.optString("message")
                .ifBlank {
                    // 404 and 405 without a server message are read as the endpoint being
                    // unavailable.
                    if (result.status == 404 || result.status == 405) {
                        session.text(R.string.container_load_api_unavailable)
                    } else {
                        result.error.ifBlank { session.text(R.string.request_failed) }
                    }
                }
            return ApiResult(error = message, errorStatus = result.status)
        }
        val shipmentId = result.json.optInt("shipment_id")
        val returnedNo = result.json.optString("shipment_no")
        // Both fields are required; optInt gives 0 and optString gives "" when missing.
        if (shipmentId <= 0 || returnedNo.isBlank()) {
            return ApiResult(error = session.text(R.string.container_load_not_confirmed))
        }
        val scanType = result.json.optString("scan_type")
        val assignmentOnly = result.json.optBoolean("assignment_only", false)
        // Only item scans, or shipment scans flagged assignment_only, are accepted; any other
        // reply shape is reported as 409.
        if (scanType !in setOf("item", "shipment") || (scanType == "shipment" && !assignmentOnly)) {
            return ApiResult(
                error = session.text(R.string.container_load_update_server_required),
                errorStatus = 409,
            )
        }
        // A server message takes priority over the local text built from the package counts.
        val message = result.json.optString("message").ifBlank {
            if (scanType == "shipment") {
                session.text(R.string.container_load_bon_assigned, returnedNo, result.json.optInt("pending_packages"))
            } else {
                session.text(R.string.container_load_success, returnedNo, result.json.optInt("verified_packages"))
            }
        }
        return ApiResult(message)
    }

}

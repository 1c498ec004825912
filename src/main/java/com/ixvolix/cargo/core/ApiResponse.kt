package com.ixvolix.cargo.core

import org.json.JSONObject

data class ApiResponse(val status: Int, val json: JSONObject, private val fallbackError: String = "") {
    /**
     * A 2xx body lacking "ok" counts as success; "ok": false fails it.
     */
    val ok: Boolean get() = (status in 200..299) && json.optBoolean("ok", true)
    val error: String get() = json.optString("error").ifBlank { fallbackError }
}

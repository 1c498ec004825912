package com.ixvolix.cargo.scanner

import androidx.compose.runtime.MutableState
import java.util.Locale

/**
 * Adds [code], trimmed and upper-cased like the expected codes, to [scannedCodes] when it is one of
 * [allowedCodes]; otherwise reports [notAllowedError] formatted with the code (no other argument is known here).
 */
fun markCodeScanned(
    scannedCodes: MutableState<Set<String>>,
    code: String,
    allowedCodes: Set<String>,
    notAllowedError: String,
    onError: (String?) -> Unit,
) {
    val normalized = code.trim().uppercase(Locale.ROOT)
    if (normalized in allowedCodes) {
        scannedCodes.value = scannedCodes.value + normalized
    } else {
        onError(String.format(Locale.getDefault(), notAllowedError, normalized, ""))
    }
}

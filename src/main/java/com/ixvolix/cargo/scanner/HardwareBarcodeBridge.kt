/*
 * Funnels barcode text from vendor scanner broadcasts into one hot flow. extractBroadcast pulls
 * the raw string out of a Sunmi or DataWedge intent. emit cleans it, filters it and publishes it
 * to scans, and the capture counter lets screens mark that they are consuming scans.
 */
package com.ixvolix.cargo.scanner

import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Normalized handoff from OEM broadcasters to the scan recipient. */
object HardwareBarcodeBridge {
    const val SUNMI_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
    const val ZEBRA_ACTION = "com.ixvolix.cargo.ACTION_BARCODE_SCAN"
    private const val ZEBRA_VALUE = "com.symbol.datawedge.data_string"

    /**
     * With no replay, collectors see only scans emitted after they subscribe. Up to 64 pending
     * values are buffered and the oldest is dropped when full, so tryEmit does not fail for lack
     * of space.
     */
    val scans = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val activeCaptureScopes = AtomicInteger(0)
    private var lastValue = ""
    private var lastTime = 0L

    /** Capture scopes are counted; the count never drops below zero. */
    fun beginCapture() { activeCaptureScopes.incrementAndGet() }
    fun endCapture() { activeCaptureScopes.updateAndGet { (it - 1).coerceAtLeast(0) } }
    fun hasActiveCapture(): Boolean = activeCaptureScopes.get() > 0

    @Synchronized
    fun emit(raw: String?) {
        // Trims the text, then rejects null, blank, longer than 128 characters or containing any
        // control character.
        val code = raw?.trim()?.trimEnd('\r', '\n', '\t')
        if (code.isNullOrBlank() || code.length > 128 || code.any(Char::isISOControl)) return
        val now = SystemClock.elapsedRealtime()
        // Debounce: the same code within 550 ms of the last accepted one is dropped. For example,
        // accepted at 1000 ms, a repeat at 1400 ms is ignored and one at 1600 ms passes.
        // @Synchronized keeps lastValue and lastTime consistent across threads.
        if (code == lastValue && now - lastTime < 550L) return
        lastValue = code
        lastTime = now
        scans.tryEmit(code)
    }

    /**
     * Unknown actions yield null, which emit then ignores.
     */
    fun extractBroadcast(intent: Intent): String? = when (intent.action) {
        SUNMI_ACTION -> intent.getStringExtra("data")
        ZEBRA_ACTION -> intent.getStringExtra(ZEBRA_VALUE)
        else -> null
    }
}

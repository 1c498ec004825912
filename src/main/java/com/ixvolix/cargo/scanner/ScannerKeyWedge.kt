/*
 * Tells scanner key bursts apart from human typing by their timing. Each printable key-down is
 * appended to the buffer. ENTER or TAB ends the burst and returns the text only if it meets the
 * length, stroke-count and speed limits; otherwise it returns null. A pause over 250 ms, a
 * non-printable key or overflow clears the buffer.
 */
package com.ixvolix.cargo.scanner

import android.os.SystemClock
import android.view.KeyEvent

/**
 * Detects scanner keystrokes in a view without intercepting normal typing.
 * Scanner delivery must be fast and uninterrupted; human typing stops the burst.
 */
class ScannerKeyWedge {
    private val data = StringBuilder()
    private var startMs = 0L
    private var previousMs = 0L
    private var longestGapMs = 0L
    private var strokes = 0

    fun accept(event: KeyEvent): String? {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return null
        if (event.keyCode in setOf(
                KeyEvent.KEYCODE_SHIFT_LEFT,
                KeyEvent.KEYCODE_SHIFT_RIGHT,
                KeyEvent.KEYCODE_CTRL_LEFT,
                KeyEvent.KEYCODE_CTRL_RIGHT,
                KeyEvent.KEYCODE_ALT_LEFT,
                KeyEvent.KEYCODE_ALT_RIGHT,
                KeyEvent.KEYCODE_CAPS_LOCK,
            )) return null
        val now = SystemClock.elapsedRealtime()
        // A gap over 250 ms since the previous stroke starts fresh, so slow typing never builds up
        // a burst.
        if (now - previousMs > 250L) reset()
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_TAB) {
            val elapsed = now - startMs
            // Example: 10 characters in 300 ms with a longest gap of 40 ms pass at 30 ms per
            // stroke. A single 120 ms gap rejects the whole burst, as do fewer than 4 characters.
            val accepted = data.length in 4..128 &&
                strokes >= 4 &&
                elapsed <= 2_500L &&
                longestGapMs <= 95L &&
                elapsed.toFloat() / strokes <= 95f
            val value = if (accepted) data.toString() else null
            reset()
            return value
        }
        val code = event.unicodeChar
        // Any key without a printable ASCII character aborts the burst.
        if (code !in 32..126) { reset(); return null }
        if (data.isEmpty()) startMs = now
        if (data.isNotEmpty()) longestGapMs = maxOf(longestGapMs, now - previousMs)
        // Bursts longer than 128 characters are discarded rather than truncated.
        if (data.length >= 128) { reset(); return null }
        data.append(code.toChar())
        strokes++
        previousMs = now
        return null
    }

    private fun reset() { data.setLength(0); startMs = 0; previousMs = 0; strokes = 0; longestGapMs = 0 }
}

/*
 * Covers three scanner inputs. Broadcasts flow through HardwareBarcodeReceiver into the shared
 * HardwareBarcodeBridge.scans flow. ScannerKeyWedge tells a scanner's fast key burst from human
 * typing by the gap between keys. markCodeScanned normalizes a code and either adds it to the
 * scanned set or reports it.
 */
package com.ixvolix.cargo.scanner

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HardwareScannerTest {
    @Test
    fun sunmiBroadcastReachesCollectorOnceWithinDedupWindow() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val filter = IntentFilter().apply { addAction(HardwareBarcodeBridge.SUNMI_ACTION); addAction(HardwareBarcodeBridge.ZEBRA_ACTION) }
        ContextCompat.registerReceiver(context, HardwareBarcodeReceiver(), filter, ContextCompat.RECEIVER_EXPORTED)
        val got = mutableListOf<String>()
        // On Dispatchers.Unconfined the collector runs without a separate dispatcher, so got is
        // updated without pumping another thread.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { HardwareBarcodeBridge.scans.collect { got += it } }
        // Idling the main looper delivers the pending broadcast; the payload's trailing newline
        // must not reach the collector.
        val scan = { context.sendBroadcast(Intent(HardwareBarcodeBridge.SUNMI_ACTION).putExtra("data", "PKG-0042\n")); shadowOf(Looper.getMainLooper()).idle() }
        scan()
        SystemClock.sleep(200)
        // An identical scan 200 ms later is dropped as a duplicate. 800 ms after the first, the
        // same code passes again, so the dedup window lies between those two gaps.
        scan()
        assertEquals(listOf("PKG-0042"), got)
        SystemClock.sleep(600)
        scan()
        assertEquals(listOf("PKG-0042", "PKG-0042"), got)
        job.cancel()
    }

    private fun type(wedge: ScannerKeyWedge, text: String, gapMs: Long): String? {
        for (c in text) {
            SystemClock.sleep(gapMs)
            // Events carry no shift state, which is why the burst comes back in lower case.
            wedge.accept(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_$c")))
        }
        SystemClock.sleep(gapMs)
        return wedge.accept(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun keyWedgeTakesFastBurstAndIgnoresTyping() {
        val wedge = ScannerKeyWedge()
        // Gaps of 20 ms read as a scanner, and Enter returns the code. Gaps of 150 ms read as
        // typing and return null. The 1 s pause keeps the two bursts apart.
        assertEquals("ab1234", type(wedge, "AB1234", 20))
        SystemClock.sleep(1000)
        assertNull(type(wedge, "AB1234", 150))
    }

    @Test
    fun markCodeScannedAcceptsShipmentCodeInAnyCaseAndReportsOthers() {
        val scanned = mutableStateOf(setOf<String>())
        val errors = mutableListOf<String?>()
        val template = "Code %1\$s is not part of shipment %2\$s."
        // " ab-7 " is trimmed and upper-cased to AB-7, which the shipment's set contains.
        markCodeScanned(scanned, " ab-7 ", setOf("AB-7", "AB-8"), template, errors::add)
        assertEquals(setOf("AB-7"), scanned.value)
        // An unknown code leaves the set unchanged and reports one message, with the upper-cased
        // code filled into the template.
        markCodeScanned(scanned, "zz-1", setOf("AB-7", "AB-8"), template, errors::add)
        assertEquals(setOf("AB-7"), scanned.value)
        assertEquals(1, errors.size)
        assertEquals(true, errors[0]!!.contains("ZZ-1"))
    }
}

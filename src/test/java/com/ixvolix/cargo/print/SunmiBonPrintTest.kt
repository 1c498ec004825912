/*
 * Prints a bon receipt through SunmiBuiltInPrinter against SimulatedSunmiPrinter. The simulator's
 * static fields set the state and paper the printer reports, and they record each bitmap sent. The
 * first test checks that the receipt arrives as a single bitmap of the reported paper width,
 * carrying the shipment number as a readable Code 128 barcode. The second checks that an
 * out-of-paper state fails the job with the localized message and prints nothing.
 */
package com.ixvolix.cargo.print

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code128Reader
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.sunmi.peripheral.printer.SimulatedSunmiPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SunmiBonPrintTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val data = BonReceiptRenderer.Data(
        Shipment(id = 1, shipmentNo = "SHP-2024-001", customerName = "Client", receiverName = "Receveur"),
        listOf(ShipmentItem(id = 1, itemCode = "IT-1", description = "Carton", quantity = 2)),
    )

    @Before
    fun resetPrinter() {
        // The simulator's fields are static and outlive a test. Each test therefore starts with an
        // empty print log and state 1, the state in which the first test's job goes through.
        SimulatedSunmiPrinter.printed.clear()
        SimulatedSunmiPrinter.state = 1
    }

    @Test
    fun bonReachesThePrinterAsOneBitmapOfTheDetectedPaperWidth() = runBlocking {
        // With paper value 2 the job is expected to choose MM80 and render 576 pixels wide.
        SimulatedSunmiPrinter.printerPaper = 2
        assertEquals(BonReceiptRenderer.PaperSpec.MM80, SunmiBuiltInPrinter(context).printReceipt(data).getOrThrow())
        val bon = SimulatedSunmiPrinter.printed.single()
        assertEquals(576, bon.width)
        val pixels = IntArray(bon.width * bon.height).also { bon.getPixels(it, 0, bon.width, 0, 0, bon.width, bon.height) }
        assertEquals("SHP-2024-001", Code128Reader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bon.width, bon.height, pixels)))).text)
    }

    @Test
    fun aPrinterOutOfPaperStopsTheJobBeforePrinting() = runBlocking {
        SimulatedSunmiPrinter.state = 4
        // exceptionOrNull gives the failure held by the returned Result, or null on success.
        val failure = SunmiBuiltInPrinter(context).printReceipt(data).exceptionOrNull()
        assertEquals(context.getString(R.string.sunmi_out_paper), failure?.message)
        assertTrue(SimulatedSunmiPrinter.printed.isEmpty())
    }
}

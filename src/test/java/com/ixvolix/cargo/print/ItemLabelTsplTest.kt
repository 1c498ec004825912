/*
 * Checks the item label path end to end. ItemLabelRenderer's bitmap must scan back as a Code 128
 * barcode, and BluetoothLabelPrinter must send it to a paired device as one TSPL job and remember
 * that device. Robolectric supplies the Bluetooth adapter and socket. A background thread plays
 * the printer: it polls a static socket field on BluetoothLabelPrinter, answers the probe, and
 * collects written bytes until the expected number of PRINT lines arrive. That thread is started
 * before printLabel so it is already polling when the socket appears.
 */
package com.ixvolix.cargo.print

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code128Reader
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemLabelTsplTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val shipment = Shipment(id = 3, shipmentNo = "SHP-3")
    /**
     * The label must encode this barcode field, not itemCode, as the first test asserts.
     */
    private val item = ShipmentItem(id = 9, itemCode = "IT-9", barcode = "AMB000123")

    @Test
    fun labelCarriesItsCodeAsCode128() {
        val label = ItemLabelRenderer(context).render(shipment, item)
        // getPixels fills one ARGB int per pixel, row after row, which is the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(label.width * label.height).also { label.getPixels(it, 0, label.width, 0, 0, label.width, label.height) }
        val source = RGBLuminanceSource(label.width, label.height, pixels)
        // HybridBinarizer thresholds the image before Code128Reader scans it; decode throws when
        // no barcode is found, and that fails the test.
        assertEquals("AMB000123", Code128Reader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun labelGoesAsOneTsplJobOverBluetoothAndThePrinterIsRemembered() = runBlocking {
        val device = pairedPrinter()
        val received = ByteArrayOutputStream()
        val printerSide = printerSide(received, jobs = 1)
        val printer = BluetoothLabelPrinter(context)
        printer.printLabel(device, shipment, item).getOrThrow()
        // The join is bounded, so if the PRINT line never arrives the wait ends after 5 s and the
        // assertions below fail instead of hanging.
        printerSide.join(5_000)
        // ISO-8859-1 maps every byte to one char, so string lengths equal byte counts and the
        // binary raster survives the conversion.
        val job = received.toString(Charsets.ISO_8859_1)
        assertTrue(job.startsWith("~!ISIZE 4 in,6 in\r\nGAP 3 mm,0\r\n"))
        // The header declares 102 bytes per row over 1218 rows. Everything between it and the
        // closing PRINT line must therefore be exactly 102 × 1218 = 124,236 bytes.
        val raster = job.indexOf("BITMAP 0,0,102,1218,0,") + "BITMAP 0,0,102,1218,0,".length
        assertEquals(102 * 1218, job.length - raster - "\r\nPRINT 1,1\r\n".length)
        assertEquals("00:11:22:33:44:55", printer.savedPrinter()?.address)
    }

    @Test
    fun printingOverTheOpenLinkKeepsAutoReconnectOff() = runBlocking {
        val device = pairedPrinter()
        // With jobs = 2 the thread keeps reading until the PRINT lines of both labels have
        // arrived.
        val printerSide = printerSide(ByteArrayOutputStream(), jobs = 2)
        val printer = BluetoothLabelPrinter(context)
        printer.printLabel(device, shipment, item).getOrThrow()
        printer.setAutoReconnect(false)
        // The link opened by printLabel is reused, and the result names the device as set in
        // pairedPrinter.
        assertEquals(BluetoothLabelPrinter.AutoPrintResult.Printed("XP-420B"), printer.printWithRememberedPrinter(shipment, item))
        printerSide.join(5_000)
        // Switching auto reconnect off must survive the second print.
        assertFalse(printer.savedPrinter()!!.autoReconnect)
    }

    private fun pairedPrinter(): BluetoothDevice {
        // Grants BLUETOOTH_CONNECT to the application, then sets up an enabled adapter whose only
        // bonded device has this address and name.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("XP-420B") }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** The printer side: answer each TSPL probe, then drain the jobs until their PRINT lines. */
    private fun printerSide(received: ByteArrayOutputStream, jobs: Int) = thread {
        // The field is read with a null receiver, so it is static. The thread polls it every 5 ms
        // until the printer has opened a socket.
        val field = BluetoothLabelPrinter::class.java.getDeclaredField("activeSocket").apply { isAccessible = true }
        var socket: BluetoothSocket? = null
        while (socket == null) { socket = field.get(null) as BluetoothSocket?; Thread.sleep(5) }
        // outputStreamSink yields the bytes the app writes to the socket.
        val sink = shadowOf(socket).outputStreamSink
        val buffer = ByteArray(4096)
        // Kotlin's split keeps the trailing empty part, so it yields one more part than there are
        // PRINT lines. With jobs = 1 the size reaches 2 at the first PRINT line and the loop ends.
        while (received.toString(Charsets.ISO_8859_1).split("PRINT 1,1\r\n").size <= jobs) {
            val n = sink.read(buffer)
            // A negative count marks the end of the stream, and the loop keeps whatever arrived.
            if (n < 0) break
            received.write(buffer, 0, n)
            // Only a read chunk equal to the three probe bytes gets the OK reply, which is written
            // to the socket's input side for the printer to read.
            if (String(buffer, 0, n, Charsets.ISO_8859_1) == "~!I") shadowOf(socket).inputStreamFeeder.apply { write("OK".toByteArray()); flush() }
        }
    }
}

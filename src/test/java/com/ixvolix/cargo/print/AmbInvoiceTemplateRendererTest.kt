/*
 * Renders shipment PDFs through AmbInvoiceTemplateRenderer and PdfDocuments and checks the written
 * file: its name, the strings drawn in it, and a photo drawn twice in a row. With
 * ShadowTextPdfDocument installed, the test reads the output file as text lines and expects exact
 * drawn strings among them.
 */
package com.ixvolix.cargo.print

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextPdfDocument::class])
class AmbInvoiceTemplateRendererTest {
    @Test
    fun invoiceOfTwoItemsShowsComputedLinesTotalInWordsAndHasSafeName() = runBlocking {
        val items = listOf(
            ShipmentItem(id = 1, itemCode = "IT-1", cbm = 1.5, cbmRate = 200.0, createdAt = "2024-03-02"),
            ShipmentItem(id = 2, itemCode = "IT-2", quantity = 2, cbmRate = 225.0),
        )
        // The slash and space in "FAC/2024 01" both become underscores, giving
        // INVOICE_FAC_2024_01.pdf.
        val invoice = Invoice(invoiceNo = "FAC/2024 01", total = 750.0, issuedAt = "2024-03-05 10:00:00")
        val file = AmbInvoiceTemplateRenderer.render(
            ApplicationProvider.getApplicationContext(), Shipment(id = 7, shipmentNo = "SHP-7"), items, invoice,
            AmbInvoiceTemplateRenderer.Kind.INVOICE,
        )
        assertEquals("INVOICE_FAC_2024_01.pdf", file.name)
        // Besides the amounts, the expected lines show the decimal CBM with a comma (1.5 as 1,50),
        // the issue date day first, and the total spelled out in French.
        val lines = file.readText().lines()
        // 1.5 CBM at 200 and 2 packages at 225 per package, then the invoice total.
        listOf("300", "450", "750", "1,50", "IT-1/2024", "DATE : 05/03/2024", "Nous disons : Dollars Américains SEPT CENT CINQUANTE.")
            .forEach { assertTrue(it, it in lines) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoHeldInTheImageCacheDrawsAgainOnTheNextDocument() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = File(context.cacheDir, "parcel.png").apply {
            // NATIVE graphics mode lets Robolectric encode and decode real pixels, so this 40x30
            // PNG is a usable image.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val items = listOf(ShipmentItem(id = 1, itemCode = "IT-1", photos = listOf("file://${photo.path}")))
        // The image loader finishes on the main thread, which this test thread runs between waits.
        val renders = CoroutineScope(Dispatchers.IO).async {
            repeat(2) { AmbInvoiceTemplateRenderer.render(context, Shipment(id = 7, shipmentNo = "SHP-7"), items, null, AmbInvoiceTemplateRenderer.Kind.PROFORMA) }
        }
        // Runs the main looper every 20 ms until both renders finish. Without this, the loader's
        // main-thread step never runs and the renders would never complete.
        while (!renders.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // await rethrows any failure from either render, and this is the test's only check.
        runBlocking { renders.await() }
    }

    @Test
    fun aManifestOfTwentyFourItemsListsTheLastOneOnThePage() {
        // Twenty-four items, and only the last is checked, written as its number, item code and
        // barcode.
        val items = (1..24).map { ShipmentItem(id = it, itemCode = "IT-$it", barcode = "AMB$it") }
        val file = PdfDocuments.manifest(ApplicationProvider.getApplicationContext(), Shipment(id = 7, shipmentNo = "SHP-7"), items)
        assertTrue(file.readText().lines().contains("24. IT-24 · AMB24"))
    }
}

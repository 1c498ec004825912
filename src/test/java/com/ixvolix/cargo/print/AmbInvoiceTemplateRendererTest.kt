package com.ixvolix.cargo.print

import androidx.test.core.app.ApplicationProvider
import com.ixvolix.cargo.core.Invoice
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextPdfDocument::class])
class AmbInvoiceTemplateRendererTest {
    @Test
    fun invoiceOfTwoItemsShowsComputedLinesTotalInWordsAndHasSafeName() = runBlocking {
        val items = listOf(
            ShipmentItem(id = 1, itemCode = "IT-1", cbm = 1.5, cbmRate = 200.0, createdAt = "2024-03-02"),
            ShipmentItem(id = 2, itemCode = "IT-2", quantity = 2, cbmRate = 225.0),
        )
        val invoice = Invoice(invoiceNo = "FAC/2024 01", total = 750.0, issuedAt = "2024-03-05 10:00:00")
        val file = AmbInvoiceTemplateRenderer.render(
            ApplicationProvider.getApplicationContext(), Shipment(id = 7, shipmentNo = "SHP-7"), items, invoice,
            AmbInvoiceTemplateRenderer.Kind.INVOICE,
        )
        assertEquals("INVOICE_FAC_2024_01.pdf", file.name)
        val lines = file.readText().lines()
        // 1.5 CBM at 200 and 2 packages at 225 per package, then the invoice total.
        listOf("300", "450", "750", "1,50", "IT-1/2024", "DATE : 05/03/2024", "Nous disons : Dollars Américains SEPT CENT CINQUANTE.")
            .forEach { assertTrue(it, it in lines) }
    }
}

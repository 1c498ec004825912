/*
 * Runs the shipment detail screen for seeded shipments against the stub server, signed in as admin
 * before each test. The open helper composes the screen with a fake activity result registry whose
 * gallery answers with prepared photos, then waits for the shipment number. Each test opens a
 * section by its list entry, fills in its form and waits until the stub's records or the screen
 * show the result. PDF rendering and the built-in printer are replaced by shadows and a simulated
 * printer.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.PrinterDestinations
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.print.ShadowTextPdfDocument
import com.sunmi.peripheral.printer.SimulatedSunmiPrinter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShipmentDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val session = SessionStore(context)
    /**
     * Created on first use, which happens in login after the stub server has started.
     */
    private val repository by lazy { AmbCargoRepository(session) }
    private val state get() = StubServer.state

    @Before fun login() {
        StubServer.start()
        StubServer.reset()
        val r = runBlocking { repository.login("admin", "admin123", "test") }
        assertTrue(r.error, r.isSuccess)
    }

    /** Shows the screen for shipment [no]; the gallery answers every pick with [picked]. */
    private fun open(no: String, picked: List<Uri> = emptyList()): Int {
        val id = state.shipmentByNo(no)!!.id
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Every launch, whatever its contract, is answered at once with the list in
                // picked.
                dispatchResult(requestCode, picked)
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { ShipmentDetailScreen(session, repository, rememberNavController(), id, 0L) }
        }
        // Returning only after the shipment number shows means the detail has loaded.
        waitForText(no)
        return id
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the screen's list holds [text], scrolled into view. */
    private fun waitListed(text: String) = compose.waitUntil(60_000) {
        // performScrollToNode throws while no list entry has the text, so retrying it both waits
        // for the entry and scrolls it into view.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun tap(text: String) {
        waitListed(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun press(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Matching the label and a text input together picks the field itself, not other text that
     * carries the same words.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)

    @Test fun addingTwoPackagesWithAPhotoEachShowsTheirCodesAndStoresThePhotos() {
        val photo = File(context.cacheDir, "parcel.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val id = open("SH1001", listOf(Uri.fromFile(photo)))
        // The packages created here are the ones past this count in the stub's list for the
        // shipment.
        val before = state.itemsOf(id).size
        repeat(2) {
            tap("Add packages")
            // The stub derives each package's volume from these: 50 × 40 × 30 / 1,000,000 = 0.06
            // m³ per unit.
            type("L (cm)", "50"); type("W (cm)", "40"); type("H (cm)", "30")
            press("Gallery")
            waitForText("1 photo(s) ready")
            press("Save packages")
            // Save packages disappearing marks the end of one round, before the next round opens
            // the form again.
            compose.waitUntil(60_000) { compose.onAllNodes(hasText("Save packages")).fetchSemanticsNodes().isEmpty() }
        }
        val added = state.itemsOf(id).drop(before)
        added.forEach { waitListed(it.itemCode) }
        assertEquals(listOf(1, 1), added.map { it.photos.size })
    }

    @Test fun aPaymentLowersTheBalanceAndAnEmptyAmountIsRefused() {
        val id = open("SH1002")
        val invoice = state.finalInvoice(id)!!
        val balance = state.balance(invoice)
        tap("Receive payment")
        // Pressed first with no amount, which the screen refuses with its own message.
        press("Record payment")
        waitForText("Enter a valid payment amount.")
        type("Amount", "100")
        press("Record payment")
        // The stub refuses amounts above the balance, so this needs SH1002's invoice to owe at
        // least 100; the new balance must appear formatted to two decimals.
        waitListed("Balance: %.2f USD".format(balance - 100))
        assertEquals(balance - 100, state.balance(invoice), 0.001)
    }

    @Test fun assigningAContainerMovesTheShipmentIntoIt() {
        val id = open("SH1001")
        tap("Assign container")
        waitForText("CNT-001", substring = true)
        compose.onNodeWithText("CNT-001", substring = true).performClick()
        press("Save")
        // The stub assigns only an open container with the shipment's destination and enough CBM
        // left, so the wait ends only if all three hold for CNT-001.
        compose.waitUntil(60_000) { state.shipments.getValue(id).containerId == state.containers.values.first { it.code == "CNT-001" }.id }
    }

    @Config(shadows = [ShadowTextPdfDocument::class, OnePagePdfRenderer::class, OnePagePdfRenderer.Page::class])
    @Test fun theInvoicePdfOfAnInvoicedShipmentRendersAPage() {
        open("SH1002")
        tap("Invoice")
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("Invoice").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun theBonPrintReachesTheBuiltInPrinter() {
        PrinterDestinations(context).setBon("sunmi_built_in")
        // Cleared so that output from an earlier test cannot end the wait below.
        SimulatedSunmiPrinter.printed.clear()
        open("SH1001")
        tap("BON receipt")
        press("Print BON")
        compose.waitUntil(60_000) { SimulatedSunmiPrinter.printed.isNotEmpty() }
    }
}

/** Robolectric has no PDF backend: a document reads as one blank A4 page. */
@Implements(PdfRenderer::class)
class OnePagePdfRenderer {
    /**
     * The real renderer, passed to the page constructor so that each page belongs to it.
     */
    @RealObject lateinit var real: PdfRenderer
    /**
     * The constructor does nothing, so the descriptor is never read and any document opens.
     */
    @Implementation protected fun __constructor__(input: ParcelFileDescriptor) = Unit
    @Implementation fun getPageCount() = 1
    /**
     * Page's constructor is not public, so it is called through reflection; the Page shadow below
     * turns that constructor into a no-op as well.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = PdfRenderer.Page::class.java
        .getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(real, index)
    @Implementation fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class Page {
        @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) = Unit
        @Implementation fun getWidth() = 595
        @Implementation fun getHeight() = 842
        /**
         * Drawing does nothing, so the bitmap keeps whatever it held.
         */
        @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit
        @Implementation fun close() = Unit
    }
}

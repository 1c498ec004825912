/*
 * Drives the delivery list and delivery detail screens against StubServer, signed in as the
 * storekeeper. registryOwner answers camera and permission launches at once, so photo steps
 * complete without a device camera. Helpers locate nodes inside lazy lists and dialogs, and
 * typeCode submits codes through icon-only enter buttons. Each test checks the outcome both on
 * screen and in the stub server's state, waiting up to 15 s for asynchronous requests.
 */
package com.ixvolix.cargo.ui.screens

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeliveryScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val session = SessionStore(app)
    private val repository = AmbCargoRepository(session)
    /**
     * Read on each access, so it follows whatever StubServer.state holds after reset.
     */
    private val state get() = StubServer.state

    // Camera and permission requests answer at once; a picture is written into the Uri's file.
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // For TakePicture the input is the target Uri, and the picture is written to
            // cacheDir/camera under the Uri's last path segment. That folder must match the one
            // the screen's Uri points into.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                if (contract is ActivityResultContracts.TakePicture) File(File(app.cacheDir, "camera"), (input as Uri).lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
                // true fits both the permission request and TakePicture, since each contract
                // yields a Boolean.
                dispatchResult(requestCode, true)
            }
        }
    }

    @Before fun login() {
        // Reset after start, so every test begins from the seed.
        StubServer.start(); StubServer.reset()
        // FileProvider keeps the first test's cache folder in a static map; every Robolectric test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // r.error becomes the failure message if login does not succeed.
        val r = runBlocking { repository.login("storekeeper", "store123", "test") }; assertTrue(r.error, r.isSuccess)
    }

    /**
     * Provides the fake registry, so launchers created inside the screen go through it.
     */
    private fun detail(id: Int) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            DeliveryDetailScreen(session, repository, rememberNavController(), id)
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(15_000, check)
    /**
     * Matches nodes with no text at all, such as icon-only buttons.
     */
    private val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }

    // Scrolls the list to the node first, since a lazy list only composes what is in view.
    private fun find(list: SemanticsNodeInteraction, m: SemanticsMatcher) = compose.onNode(m).also { list.performScrollToNode(m) }
    /**
     * The first scrollable node outside any dialog is the screen's own list.
     */
    private val screenList get() = compose.onAllNodes(hasScrollAction() and !hasAnyAncestor(isDialog()))[0]

    private fun typeCode(field: SemanticsNodeInteraction, code: String, button: SemanticsNodeInteraction) {
        // Replacement clears the previous code, and waitForIdle lets the result settle before the
        // next assertion.
        field.performTextReplacement(code); button.performClick(); compose.waitForIdle()
    }

    /**
     * Tab index 0 lists SH1004 but not SH1003; the Storage tab shows the reverse.
     */
    @Test fun listsDeliveryAndStorageTabs() {
        compose.setContent { DeliveryListScreen(session, repository, rememberNavController(), 0) }
        waitFor("SH1004")
        compose.onNodeWithText("SH1003").assertDoesNotExist()
        compose.onNodeWithText("Storage").performClick()
        waitFor("SH1003")
        compose.onNodeWithText("SH1004").assertDoesNotExist()
    }

    @Test fun unloadsByScanThenPlacesInStorage() {
        detail(4)
        waitFor("SH1004")
        val field = compose.onNode(hasSetTextAction())
        // The enter button is the text-less clickable beside the code field.
        val enter = compose.onAllNodes(hasClickAction() and noText and hasAnySibling(hasSetTextAction()))[0]
        typeCode(field, "SH1003-01", enter)
        compose.onNodeWithText("Code SH1003-01 is not part of shipment SH1004.").assertExists()
        // A lower-case code is accepted. With one of two packages scanned, unloading stays
        // disabled until the second one below.
        typeCode(field, "sh1004-01", enter)
        compose.onNodeWithText("Complete unloading").assertIsNotEnabled()
        typeCode(field, "SH1004-02", enter)
        find(screenList, hasText("Complete unloading")).assertIsEnabled().performClick()
        // Waits on server state, not the UI, so the storage step starts after the status change.
        waitUntil { state.shipments.getValue(4).status == "unloaded" }
        waitFor("Store 2 packages")
        find(screenList, hasText("Choose a storage location")).performClick()
        // Choosing B-02-1 is expected to store the packages at location id 3.
        compose.onNodeWithText("B-02-1").performClick()
        find(screenList, hasText("Store 2 packages")).performClick()
        waitUntil { state.items.values.filter { it.shipmentId == 4 }.all { it.status == "in_storage" && it.storageLocationId == 3 } }
        waitFor("All packages are in storage")
    }

    @Test fun balanceLocksDeliveryUntilPaidThenHandsOverWithProof() {
        detail(3)
        waitFor("SH1003")
        find(screenList, hasText("Delivery is locked until the balance is paid.")).assertExists()
        compose.onNodeWithText("Mark as picked up").assertDoesNotExist()
        compose.onNodeWithText("Confirm cash payment").performClick()
        // The confirmation dialog's button repeats the text, so the match is narrowed to the
        // clickable node inside the dialog.
        compose.onNode(hasText("Confirm cash payment") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // find throws while the button is absent, so runCatching turns it into a condition that
        // can be retried.
        compose.waitUntil(15_000) { runCatching { find(screenList, hasText("Mark as picked up")) }.isSuccess }
        assertEquals(0.0, state.balance(state.finalInvoice(3)!!), 0.001)

        compose.onNodeWithText("Mark as picked up").performClick()
        val inDialog = hasAnyAncestor(isDialog())
        val list = compose.onNode(hasScrollAction() and inDialog)
        val codeField = compose.onAllNodes(hasSetTextAction() and inDialog)[0]
        // Inside the dialog, the enter button is the text-less clickable that is not the code
        // field itself.
        val enter = compose.onAllNodes(hasClickAction() and noText and !hasSetTextAction() and inDialog)[0]
        typeCode(codeField, "SH1003-01", enter)
        typeCode(codeField, "SH1003-02", enter)
        waitFor("2 of 2 verified")
        find(list, hasSetTextAction() and hasText("Receiver full name")).performTextReplacement("Jean Mukendi")
        find(list, hasSetTextAction() and hasText("ID number")).performTextReplacement("CD-445")
        // Opening ID photo, and Handover below, launch TakePicture through the fake registry,
        // which writes the image.
        find(list, hasText("ID photo")).performClick()
        compose.onNodeWithText("Handover").performClick()
        waitFor("✓ Handover")
        val confirm = compose.onNode(hasText("Complete delivery") and hasClickAction())
        // Without a signature the delivery is refused, and the shipment stays ready_for_pickup.
        confirm.performClick()
        find(screenList, hasText("Receiver name, ID, photos and signature are required.")).assertExists()
        assertEquals("ready_for_pickup", state.shipments.getValue(3).status)

        list.performScrollToNode(hasText("Clear"))
        val listTop = list.fetchSemanticsNode().boundsInRoot.top
        val clearTop = compose.onNode(hasText("Clear") and inDialog).fetchSemanticsNode().boundsInRoot.top
        // Touch coordinates are relative to the list, so y is Clear's top minus the list's top,
        // less 60 px. For example, a list at 100 and Clear at 700 give y = 540. The swipe from x
        // 30 to 250 draws the signature stroke.
        list.performTouchInput { val y = clearTop - listTop - 60f; swipe(Offset(30f, y), Offset(250f, y - 30f)) }
        confirm.performClick()
        waitUntil { state.shipments.getValue(3).status == "delivered" }
        val pod = state.deliveries.values.single()
        // The ID type was never chosen, so national_id is the value the form is expected to send.
        assertEquals(listOf("Jean Mukendi", "CD-445", "national_id"), listOf(pod.receiverName, pod.receiverIdNumber, pod.receiverIdType))
        // The ID photo, handover photo and signature must all have been uploaded.
        assertTrue(pod.idPhotoUrl.isNotEmpty() && pod.handoverPhotoUrl.isNotEmpty() && pod.signatureUrl.isNotEmpty())
    }
}

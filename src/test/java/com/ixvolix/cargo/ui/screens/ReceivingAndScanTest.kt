/*
 * Checks fast receiving and scan lookup by composing the screens the way their routes do, signed
 * in through StaffScreenTest against the stub server. The receiving tests fill in name and phone,
 * add gallery photos through a fake result registry, and check the shipment, customer and photos
 * the server stored. The scan tests either send a hardware scanner broadcast or type a shipment
 * number, then check the card that appears or the navigation that follows.
 */
package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.ixvolix.cargo.R
import com.ixvolix.cargo.startAndroidProcess
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.scanner.HardwareBarcodeReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// Fast receiving and scan lookup, composed as their routes compose them, against the stand-in server,
// on a phone tall enough for the home panel's three recent rows above the button.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ReceivingAndScanTest : StaffScreenTest() {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The gallery picker answers with two photos, as the system picker would.
    private val gallery = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Each launch writes two files into the cache directory and answers with their
                // file URIs at once, inside the launch call, whatever contract asked.
                val photos = (1..2).map { Uri.fromFile(File(context.cacheDir, "pick$it.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, it.toByte())) }) }
                dispatchResult(requestCode, photos)
            }
        }
    }

    private fun receivingScreen() {
        startAndroidProcess(context)
        signIn("receiver", "receive123")
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides gallery) {
                // Because the fake registry is provided here, the screen's launchers register with
                // it, so picking from the gallery never leaves the test.
                QuickReceivingScreen(session, repository, rememberNavController())
            }
        }
        // The recent list moves the button once it has loaded, so the click waits for it.
        until { compose.onAllNodesWithText("Loading recent packages", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("RECEIVING").performClick()
        // The form is ready once at least two text fields exist; the tests type the name into the
        // first and the phone into the second.
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(60_000, condition)
    private fun await(text: String) = until { compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aReceivingWithTwoGalleryPhotosIsStagedUploadedAndListed() {
        receivingScreen()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Paul Kabongo")
        fields[1].performTextInput("+243 811 222 333")
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Open camera to add a photo").performClick()
        compose.onNodeWithText("GALLERY").performClick()
        compose.onNodeWithContentDescription("Receiving photo 2").assertExists()
        // Counting before submitting lets the test check that exactly one shipment was created.
        val before = state.shipments.size
        compose.onNodeWithText("OK · SUBMIT").performClick()
        await("RECEIVING CONFIRMED")
        val shipment = state.shipments.values.last()
        assertEquals(before + 1, state.shipments.size)
        // Compared in upper case, so the check does not depend on the case in which the screen
        // sends the name.
        assertEquals("PAUL KABONGO", state.customers[shipment.customerId]!!.fullName.uppercase())
        // Exactly one package must belong to the new shipment and carry both gallery photos; the
        // stub attaches each uploaded file sent as photos[], photos or photo.
        assertEquals(2, state.items.values.single { it.shipmentId == shipment.id }.photos.size)
        compose.onNodeWithContentDescription("Reprint lookup").performClick()
        await("PAUL KABONGO")
    }

    @Test fun anEmptyPhoneIsRefused() {
        receivingScreen()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Paul Kabongo")
        compose.onNodeWithText("OK · SUBMIT").performClick()
        // Checked at once and in the screen's own wording rather than the stub's phone error, so
        // the refusal happens on the device.
        compose.onNodeWithText("Enter name and phone.").assertExists()
    }

    private fun scanScreen(): NavHostController {
        signIn("admin", "admin123")
        show("scan")
        return nav
    }

    @Test fun scanningAnItemCodeWithTheHardwareScannerShowsItsCard() {
        scanScreen()
        val item = state.items.values.first()
        ContextCompat.registerReceiver(context, HardwareBarcodeReceiver(), IntentFilter(HardwareBarcodeBridge.SUNMI_ACTION), ContextCompat.RECEIVER_EXPORTED)
        // The broadcast is sent only once the screen has an active capture to receive it.
        until { HardwareBarcodeBridge.hasActiveCapture() }
        context.sendBroadcast(Intent(HardwareBarcodeBridge.SUNMI_ACTION).putExtra("data", item.itemCode))
        // The field shows the code at once; the card comes with the server's answer.
        await(item.description)
    }

    @Test fun aTypedShipmentNumberOpensTheShipment() {
        val nav = scanScreen()
        val shipment = state.shipments.values.first()
        compose.onNode(hasSetTextAction()).performTextInput(shipment.shipmentNo)
        // The search button: the one clickable that is neither the field nor the camera scan button.
        compose.onNode(hasClickAction() and !hasSetTextAction() and !hasText(context.getString(R.string.scan_button))).performClick()
        // In the NavHost of StaffScreenTest the shipment route only shows a text, so success is
        // read from the id argument of the current back stack entry.
        until { nav.currentBackStackEntry?.arguments?.getInt("id") == shipment.id }
    }
}

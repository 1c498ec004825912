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
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.R
import com.ixvolix.cargo.startWorkManagerOnline
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.scanner.HardwareBarcodeReceiver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Fast receiving and scan lookup, composed as their routes compose them, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class ReceivingAndScanTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(context)
    private val repository = AmbCargoRepository(session)
    private val state get() = StubServer.state

    @Before fun server() { StubServer.start(); StubServer.reset() }

    // The gallery picker answers with two photos, as the system picker would.
    private val gallery = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val photos = (1..2).map { Uri.fromFile(File(context.cacheDir, "pick$it.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, it.toByte())) }) }
                dispatchResult(requestCode, photos)
            }
        }
    }

    private fun receivingScreen() {
        startWorkManagerOnline(context)
        runBlocking { repository.login("receiver", "receive123", "robolectric") }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides gallery) {
                QuickReceivingScreen(session, repository, rememberNavController())
            }
        }
        compose.onNodeWithText("RECEIVING").performClick()
        compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
    }

    private fun await(text: String) = compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun anEmptyPhoneIsRefused() {
        receivingScreen()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Paul Kabongo")
        compose.onNodeWithText("OK · SUBMIT").performClick()
        compose.onNodeWithText("Enter name and phone.").assertExists()
    }

    private fun scanScreen(): NavHostController {
        runBlocking { repository.login("admin", "admin123", "robolectric") }
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "scan") {
                composable("scan") { ScanLookupScreen(session, repository, nav) }
                composable("shipment/{id}", listOf(navArgument("id") { type = NavType.IntType })) { Text("shipment") }
            }
        }
        return nav
    }

    @Test fun scanningAnItemCodeWithTheHardwareScannerShowsItsCard() {
        scanScreen()
        val item = state.items.values.first()
        ContextCompat.registerReceiver(context, HardwareBarcodeReceiver(), IntentFilter(HardwareBarcodeBridge.SUNMI_ACTION), ContextCompat.RECEIVER_EXPORTED)
        compose.waitUntil(60_000) { HardwareBarcodeBridge.hasActiveCapture() }
        context.sendBroadcast(Intent(HardwareBarcodeBridge.SUNMI_ACTION).putExtra("data", item.itemCode))
        // The field shows the code at once; the card comes with the server's answer.
        await(item.description)
    }

}

/*
 * Drives MainActivity end to end under Robolectric against StubServer, checking which home each
 * role lands on, that receipt settings are fetched at start, that a revoked token signs out, what
 * the office drawer offers, and customer logout. Each test first resets StubServer, then start()
 * signs in through AmbCargoRepository before launching, so the activity finds a saved session.
 * Loads land asynchronously, so every check polls the Compose tree for text with a generous
 * timeout instead of asserting at once. The tests read and clear the saved session through their
 * own SessionStore.
 */
package com.ixvolix.cargo

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.BonReceiptSettingsStore
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The app as the host starts it: MainActivity with a saved session (or none), against the stand-in server,
// on a phone tall enough to show the whole drawer.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(context)

    /**
     * The server must be running before any login. Reset drops what earlier tests changed on it,
     * such as tokens, customers and settings.
     */
    @Before fun server() { StubServer.start(); StubServer.reset() }

    private fun start(user: String, password: String): ActivityScenario<MainActivity> {
        // Login has to finish before launch so MainActivity starts with the session already saved,
        // as it would on a later app start.
        runBlocking { AmbCargoRepository(session).login(user, password, "robolectric") }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(id: Int) = context.getString(id)
    /**
     * substring = true lets a text inside a longer label match. fetchSemanticsNodes also counts
     * nodes that are off screen, which is why the drawer test uses displayed() instead.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 60 s because screen data arrives from background loads.
     */
    private fun await(text: String) = compose.waitUntil(60_000) { shows(text) }

    @Test fun aSavedStaffSessionOpensTheDashboardAndTheReceivingCrewTheReceivingHome() {
        start("admin", "admin123").use { await(text(R.string.dashboard)) }
        // Dropping the admin session lets the second start sign in fresh as the receiver. Each
        // use{} closes its activity before the next launch.
        session.clear()
        start("receiver", "receive123").use { await("Warehouse receiving") }
    }

    @Test fun aStaffStartFetchesTheServersReceiptSettings() {
        start("receiver", "receive123").use {
            // Polls until the stored settings version equals the server's, then compares one field
            // to show the settings themselves were stored, not just the version.
            compose.waitUntil(60_000) { BonReceiptSettingsStore.version(context) == StubServer.state.bonVersion }
            assertEquals(StubServer.state.bonSettings.getString("company_name"), BonReceiptSettingsStore.current(context).company_name)
        }
    }

    @Test fun aRevokedTokenSignsOutAtStart() {
        runBlocking { AmbCargoRepository(session).login("admin", "admin123", "robolectric") }
        // With the server's tokens cleared, the token still saved on the device is unknown to it,
        // so only a check made at start can find this out.
        StubServer.state.tokens.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Sign-out shows as the saved token going null, and the saved user must be gone as
            // well.
            compose.waitUntil(60_000) { session.token == null }
            assertNull(session.user)
        }
    }

    // Drawer rows stay composed while it is closed, so only what is on screen counts; the open drawer's rows come last.
    private fun displayed(text: String) = compose.onAllNodesWithText(text, substring = true)
        .let { nodes -> nodes.fetchSemanticsNodes().indices.any { nodes[it].isDisplayed() } }

    @Test fun theOfficeDrawerListsOnlyItsRowsAndEachOpensItsScreen() {
        start("office", "office123").use {
            await(text(R.string.dashboard))
            // Each drawer row is paired with a text only its screen shows, for example the
            // customers row with a seeded customer name. Each round opens the drawer from whatever
            // screen the previous round reached.
            val screens = mapOf(R.string.customers to "Jean Mukendi", R.string.scan_package to text(R.string.scan_now),
                R.string.containers to "CNT-001", R.string.profile to "Sarah Office")
            screens.forEach { (row, shown) ->
                compose.onAllNodesWithContentDescription(text(R.string.open_menu)).onFirst().performClick()
                compose.waitUntil(10_000) { displayed(text(R.string.workspace)) }
                // The receiving and delivery rows must not be displayed for the office user.
                assert(!displayed(text(R.string.receive_packages)) && !displayed(text(R.string.delivery_storage)))
                // The row label can also appear on the screen behind the drawer, so the last
                // displayed match is taken as the drawer's row.
                compose.onAllNodesWithText(text(row)).let { nodes -> nodes[nodes.fetchSemanticsNodes().indices.last { nodes[it].isDisplayed() }] }.performClick()
                // The round is done only when the drawer has closed and the target screen's text
                // is visible.
                compose.waitUntil(60_000) { !displayed(text(R.string.workspace)) && displayed(shown) }
            }
        }
    }

    @Test fun aCustomerSessionShowsTheCustomerAppUntilLogout() {
        start("client", "client123").use {
            await(text(R.string.app_customer))
            // The first seeded customer is treated as the client user's own. The test passes once
            // any of that customer's shipment numbers appears.
            val own = StubServer.state.shipments.values.filter { it.customerId == StubServer.state.customers.values.first().id }
            compose.waitUntil(60_000) { own.any { shows(it.shipmentNo) } }
            // Logging out from the account tab returns to the public home.
            compose.onNodeWithText(text(R.string.account)).performClick()
            compose.onNodeWithText(text(R.string.logout)).performClick()
            // The caps track-shipment text marks the public home, and the saved token must be
            // cleared by then.
            await(text(R.string.track_shipment_caps))
            assertNull(session.token)
        }
    }
}

/*
 * Drives the public and customer screens through Compose test actions against the stub server,
 * sharing one SessionStore and repository between the screen and the assertions. Each test starts
 * and resets the server, then either composes a screen and types into fields found by their label
 * text, or signs in through the repository first. Outcomes are read from the screen, from the
 * session, or from what the stub server recorded.
 */
package com.ixvolix.cargo.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for the whole registration form and every shipment row.
@Config(qualifiers = "w411dp-h1200dp")
class PublicScreensTest {
  @get:Rule val rule = createComposeRule()
  private val app = ApplicationProvider.getApplicationContext<Application>()
  private val session = SessionStore(app)
  private val repository = AmbCargoRepository(session)

  @Before fun start() { StubServer.start(); StubServer.reset() }

  private fun s(id: Int) = app.getString(id)
  private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
  private fun type(label: Int, value: String) = rule.onNodeWithText(s(label)).performTextInput(value)
  private fun click(label: Int) = rule.onNodeWithText(s(label)).performClick()

  /**
   * Types the user name and, only when password is not empty, the password, then presses sign in;
   * onSuccess is the screen's login callback.
   */
  private fun login(password: String, onSuccess: () -> Unit = {}) {
    rule.setContent { LoginScreen(session = session, repository = repository, onLoginSuccess = onSuccess, onBack = {}, onRegisterClick = {}, onTrackingClick = {}) }
    type(R.string.email_or_username, "client")
    if (password.isNotEmpty()) type(R.string.password, password)
    click(R.string.sign_in)
  }

  @Test fun trackingShowsStatusOrNoResult() {
    // With an initial query the screen looks up SH1003 by itself, so the status is awaited without
    // any track tap before it.
    rule.setContent { PublicTrackingScreen(repository = repository, initialQuery = "SH1003", onBack = {}) }
    waitFor(s(R.string.ready_for_pickup))
    rule.onNode(hasSetTextAction()).performTextReplacement("SH9999")
    click(R.string.track)
    // The stub answers an unknown number with an empty results list, which the screen shows as no
    // shipment found.
    waitFor(s(R.string.no_shipment_found))
  }

  @Test fun customerLogsIn() {
    var done = false
    login("client123") { done = true }
    rule.waitUntil(60_000) { done }
    assertEquals("customer", session.user?.accountType)
    assertTrue(!session.token.isNullOrBlank())
  }

  @Test fun wrongPasswordShowsServerError() {
    login("nope")
    waitFor("Invalid username or password")
    assertNull(session.token)
  }

  @Test fun emptyPasswordIsRefusedWithoutRequest() {
    login("")
    rule.onNodeWithText(s(R.string.required_login)).assertExists()
    // The stub itself refuses a blank password, so only the absence of a login request proves the
    // screen stopped it before sending.
    assertTrue(StubServer.state.requests.none { it.endsWith("login") })
  }

  @Test fun registeredCustomerCanLogIn() {
    var done = false
    rule.setContent { RegisterScreen(session = session, repository = repository, onRegisterSuccess = { done = true }, onBack = {}, onLoginClick = {}) }
    type(R.string.full_name, "Aline Kabila")
    type(R.string.phone, "+243 820 000 099")
    type(R.string.email, "aline@example.com")
    type(R.string.password, "secret123")
    type(R.string.confirm_password, "secret123")
    click(R.string.create_account)
    rule.waitUntil(60_000) { done }
    session.clear()
    // The stub stores a registered user with the email as user name, so this login by email finds
    // the new account.
    assertEquals("customer", runBlocking { repository.login("aline@example.com", "secret123", "test") }.value?.accountType)
  }

  @Test fun customerHomeListsOwnShipmentsOnly() {
    runBlocking { repository.login("client", "client123", "test") }
    rule.setContent { CustomerHomeScreen(session = session, repository = repository, onOpenShipment = {}, onOpenShipments = {}, onTrack = {}, refreshToken = 0L) }
    // Waiting for SH1002 first means the list has loaded, so the absence of SH1001 below is not
    // checked against an empty screen.
    waitFor("SH1002")
    rule.onNodeWithText("SH1003").assertExists()
    rule.onNodeWithText("SH1001").assertDoesNotExist()
  }

  @Test fun customerLogoutClearsSession() {
    runBlocking { repository.login("client", "client123", "test") }
    var out = false
    rule.setContent { CustomerProfileScreen(session = session, repository = repository, onLanguageChange = {}, onLogout = { out = true }, refreshToken = 0L) }
    click(R.string.logout)
    rule.waitUntil(60_000) { out }
    assertNull(session.token)
    assertNull(session.user)
  }
}

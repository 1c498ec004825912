/*
 * Exercises the daily receiving report, the CBM estimator and the profile screen against the stub
 * server, signing in straight through the repository. The report tests open today's row for SH1001
 * and check what the stub stored after a save or a day close. The estimator and profile tests read
 * the screen and the session.
 */
package com.ixvolix.cargo.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportEstimatorProfileTest {
  @get:Rule val rule = createComposeRule()
  private val app = ApplicationProvider.getApplicationContext<Application>()
  private val session = SessionStore(app)
  private val repository = AmbCargoRepository(session)

  @Before fun start() { StubServer.start(); StubServer.reset() }

  private fun s(id: Int) = app.getString(id)
  private fun login(user: String, password: String) = assertTrue(runBlocking { repository.login(user, password, "test") }.isSuccess)
  private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
  /**
   * Scrolling is tried first and its failure ignored, since a node outside a scrollable container
   * cannot be scrolled to.
   */
  private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
  private fun type(label: String, value: String) = rule.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

  private fun openTodaysRow(): Int {
    login("admin", "admin123")
    rule.setContent { DailyReceivingReportScreen(session, repository, rememberNavController()) }
    waitFor("Grace Ilunga")
    click("Grace Ilunga")
    return StubServer.state.shipments.values.first { it.shipmentNo == "SH1001" }.id
  }

  @Test fun reportListsTheDaysReceivingAndSavesAField() {
    val id = openTodaysRow()
    type("Express no.", "EX-77")
    click(s(R.string.save))
    // The stub's save stores every sent field except date as a row override, so the new express
    // number is read back there.
    rule.waitUntil(60_000) { StubServer.state.dailyRows[id]?.overrides?.optString("express_no") == "EX-77" }
  }

  @Test fun closingTheDayReturnsTheHandoffCount() {
    openTodaysRow()
    // The stub refuses to close a day that has unreviewed rows, so the row is marked reviewed
    // first.
    click("Mark reviewed")
    waitFor(s(R.string.success))
    click(s(R.string.close))
    click("Close the day")
    click("Confirm")
    waitFor("Day closed · 1 handed off")
    // A handoff count of one means today's report held only this row when it was closed.
    assertEquals(1, StubServer.state.dailyDays[LocalDate.now().toString()]?.handoffCount)
  }

  @Test fun estimatorGivesCbmOnlyForFullDimensions() {
    rule.setContent { CbmEstimatorScreen(rememberNavController()) }
    type(s(R.string.length_cm_short), "120")
    type(s(R.string.width_cm_short), "80")
    type(s(R.string.height_cm_short), "100")
    type(s(R.string.quantity), "2")
    type(s(R.string.rate_per_cbm), "250")
    // 120 × 80 × 100 cm is 0.96 m³, times 2 is 1.920 CBM, and at a rate of 250 that costs 480.00.
    rule.onNodeWithText("1.920 CBM").assertExists()
    rule.onNodeWithText("480.00").assertExists()
    // With the height blank the dimensions are incomplete, so the volume disappears and the hint
    // asks for all three or none.
    type(s(R.string.height_cm_short), "")
    rule.onNodeWithText("1.920 CBM").assertDoesNotExist()
    rule.onNodeWithText(s(R.string.enter_all_dim_or_blank)).assertExists()
  }

  @Test fun nonAdminSwitchesToFrenchAndSeesNoReceiptEditor() {
    login("receiver", "receive123")
    var changed = ""
    rule.setContent { ProfileScreen(session, repository, { changed = it }, {}, 0L) }
    click(s(R.string.french))
    assertEquals("fr", session.language)
    assertEquals("fr", changed)
    rule.onNodeWithText(s(R.string.bon_edit_header)).assertDoesNotExist()
  }

  @Test fun adminSavesTheCompanyNameWithAHigherVersion() {
    login("admin", "admin123")
    rule.setContent { ProfileScreen(session, repository, {}, {}, 0L) }
    click(s(R.string.bon_edit_refresh))
    waitFor("STUB CARGO LINES")
    type(s(R.string.bon_edit_business), "Kin Freight")
    click(s(R.string.bon_edit_save))
    waitFor(s(R.string.bon_edit_saved))
    assertEquals("Kin Freight", StubServer.state.bonSettings.optString("company_name"))
    // The stub accepts a save only when it comes from the version the editor loaded, and raises
    // the version by one for it.
    assertEquals(2L, StubServer.state.bonVersion)
  }
}

/*
 * Checks dashboard figures, customer search and creation, and creating a shipment from a customer
 * page. These run against seeded stub data through StaffScreenTest's helpers. One test renders
 * ListLoadingSkeleton on its own.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.ui.components.ListLoadingSkeleton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardCustomersTest : StaffScreenTest() {
    @Test
    fun dashboardShowsTheServersFiguresForTheSeed() {
        signIn("admin", "admin123")
        show("dashboard")
        waitFor("850.00") // outstanding: 420 unpaid on SH1002 + 430 left on SH1003
        compose.onNodeWithText("0.85").assertExists() // CBM received today (SH1001)
    }

    @Test
    fun searchNarrowsTheCustomerList() {
        signIn("office", "office123")
        show("customers")
        waitFor("Jean Mukendi")
        compose.onNodeWithText("Search by name or phone").performTextInput("Grace")
        // The list only narrows once the search has run, so the disappearance of the other
        // customer is the signal to wait for.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Jean Mukendi").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Grace Ilunga").assertExists()
    }

    @Test
    fun theListLoadingSkeletonShowsItsPlaceholders() {
        compose.setContent { Box(Modifier.testTag("skeleton")) { ListLoadingSkeleton() } }
        // With no data behind it, the placeholders alone must make the box at least 100 dp tall.
        compose.onNodeWithTag("skeleton").assertHeightIsAtLeast(100.dp)
    }

    @Test
    fun createCustomerNeedsNameAndPhone() {
        signIn("office", "office123")
        show("customers")
        compose.onNodeWithContentDescription("New customer").performClick()
        compose.onNodeWithText("Full name").performTextInput("Ada Kabila")
        // Without a phone, Create keeps the form open and shows the validation message.
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Name and phone are required.").assertExists()
        compose.onNodeWithText("Phone").performTextInput("+243810009999")
        compose.onNodeWithText("Create").performClick()
        // With both fields filled, the app opens the new customer, stored on the server under key
        // 4.
        waitFor("CUS-00004") // the new customer's page
        assertEquals("+243810009999", state.customers.getValue(4).phone)
    }

    @Test
    fun shipmentCreatedFromCustomerOpensIt() {
        signIn("office", "office123")
        show("customer/1")
        waitFor("Jean Mukendi")
        compose.onNodeWithContentDescription("New shipment").performClick()
        // The form shows two Full name and Phone fields; index 1 is the receiver's, as the
        // receiverName assertion confirms.
        compose.onAllNodesWithText("Full name")[1].performTextInput("Marie Tshala")
        compose.onAllNodesWithText("Phone")[1].performTextInput("+243820000000")
        compose.onNodeWithText("Create shipment").performClick()
        waitFor("shipment ", substring = true)
        // The new shipment's id comes from the navigation argument of the screen now shown.
        val id = nav.currentBackStackEntry!!.arguments!!.getInt("id")
        assertEquals(1, state.shipments.getValue(id).customerId)
        assertEquals("Marie Tshala", state.shipments.getValue(id).receiverName)
    }
}

/*
 * Drives the container screens through StaffScreenTest's sign-in, navigation and wait helpers.
 * Tests sign in as different roles and compare the UI with the stub server's state. Some tests
 * first edit the seeded state directly so that scanning or completing a container is allowed.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // the container detail's cards all on screen
class ContainersTest : StaffScreenTest() {
    @Test
    fun createdContainerIsListed() {
        signIn("admin", "admin123")
        show("containers")
        waitFor("CNT-001", substring = true)
        compose.onNodeWithContentDescription("New container").performClick()
        waitFor("Kinshasa Depot") // agencies loaded: origin GZ, destination KIN
        compose.onNodeWithText("Code").performTextInput("CNT-777")
        compose.onNodeWithText("Create container").performClick()
        waitFor("CNT-777", substring = true)
        // No destination is picked in the form, so the one preselected after agencies load is
        // expected to be agency 2.
        assertEquals(2, state.containers.values.single { it.code == "CNT-777" }.destinationAgencyId)
    }

    // A loading agent scans SH1001-01 typed by hand into the open CNT-001 (receiving of SH1001 done beforehand).
    @Test
    fun scannedPackageLoadsItsShipment() {
        signIn("loader", "load123")
        // The status is changed on the server's own object, so the next request sees it.
        state.shipments.values.single { it.shipmentNo == "SH1001" }.status = "received"
        scan("SH1001-01")
        waitFor("Package of shipment SH1001 loaded. 1 packages verified.")
        waitFor("SH1001")
        compose.onNodeWithText("SH1001").performClick()
        // One of SH1001's two packages now counts as scanned.
        waitFor("1 / 2 scanned")
        // Scanning one package assigns the whole shipment to container 1.
        assertEquals(1, state.shipments.values.single { it.shipmentNo == "SH1001" }.containerId)
    }

    @Test
    fun unknownCodeShowsTheRefusal() {
        signIn("loader", "load123")
        scan("NOPE-404")
        waitFor("No package or shipment matches NOPE-404")
    }

    // CNT-001's packages (SH1002's) all scanned beforehand; the server refuses to seal with any left.
    @Test
    fun loadingCompletesWithTheSeal() {
        signIn("loader", "load123")
        // Every SH1002 package is marked verified and loaded, so completing the load is not
        // refused.
        state.items.values.filter { it.itemCode.startsWith("SH1002") }.forEach { it.loadVerified = true; it.status = "loaded" }
        show("container/1")
        waitFor("Complete loading")
        compose.onNodeWithText("Complete loading").performClick()
        compose.onNodeWithText("Seal number").performTextInput("SEAL-42")
        compose.onNodeWithText("Confirm").performClick()
        // Sealing moves the container to In transit and stores the seal number on the server.
        waitFor("In transit")
        assertEquals("SEAL-42", state.containers.getValue(1).sealNumber)
    }

    // The destination storekeeper unloads one package of SH1004 from the arrived CNT-002, then completes unloading.
    @Test
    fun unloadingAtTheDestinationCompletes() {
        signIn("storekeeper", "store123")
        // item is the server's own object, so its status can be read again after the scan.
        val item = state.items.values.first { state.shipments.getValue(it.shipmentId).shipmentNo == "SH1004" }
        scan(item.itemCode, container = 2)
        waitFor("Package ${item.itemCode} unloaded", substring = true)
        assertEquals("unloaded", item.status)
        compose.onNodeWithText("Complete unloading").performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Unloading completed", substring = true)
        assertEquals("unloaded", state.containers.getValue(2).status)
    }

    @Test
    fun officeSeesNoStatusButtons() {
        signIn("office", "office123")
        show("container/1")
        waitFor("SH1002")
        // The office role sees neither the status buttons nor the completion button.
        compose.onNodeWithText("Departed").assertDoesNotExist()
        compose.onNodeWithText("Complete loading").assertDoesNotExist()
    }

    /**
     * Opens the container page and submits the code through its manual entry field; container
     * defaults to 1.
     */
    private fun scan(code: String, container: Int = 1) {
        show("container/$container")
        waitFor("Enter the code by hand")
        compose.onNodeWithText("Enter the code by hand").performTextInput(code)
        compose.onNodeWithText("Submit code").performClick()
    }
}

/*
 * Picks destinations on PrinterSettingsScreen on a device reporting the SUNMI manufacturer. It
 * then reads them back through a fresh PrinterDestinations to show they were stored.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.ixvolix.cargo.core.PrinterDestinations
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun chosenDestinationsAreSaved() {
        // Set before composing, so the screen sees a Sunmi device.
        ShadowBuild.setManufacturer("SUNMI")
        compose.setContent { PrinterSettingsScreen(rememberNavController()) }
        // Index 0 is the first Android Print Service option, which the assertions tie to the bon
        // destination.
        compose.onAllNodesWithText("Android Print Service")[0].performScrollTo().performClick()
        compose.onNodeWithText("Bluetooth TSPL").performScrollTo().performClick()
        compose.onNodeWithText("External TSPL label printer selected.").assertExists()
        val saved = PrinterDestinations(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(PrinterDestinations.SYSTEM, saved.bon())
        assertEquals(PrinterDestinations.BLUETOOTH, saved.label())
        // The invoice destination, never touched, stays SUNMI on this device.
        assertEquals(PrinterDestinations.SUNMI, saved.invoice())
    }
}

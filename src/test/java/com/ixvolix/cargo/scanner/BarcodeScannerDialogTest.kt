/*
 * Shows that BarcodeScannerDialog offers manual entry when camera permission is not granted, as
 * under Robolectric by default. A typed code must reach onCode trimmed and exactly once.
 */
package com.ixvolix.cargo.scanner

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerDialogTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun withoutCameraPermissionTakesTypedCode() {
        val codes = mutableListOf<String>()
        compose.setContent { BarcodeScannerDialog(onDismiss = {}, onCode = { codes += it }) }
        compose.onNodeWithText("Camera access is off", substring = true).assertExists()
        // The surrounding spaces must be gone by the time onCode sees the code.
        compose.onNode(hasSetTextAction()).performTextInput(" PKG-77 ")
        compose.onNodeWithText("Submit code").performClick()
        assertEquals(listOf("PKG-77"), codes)
    }
}

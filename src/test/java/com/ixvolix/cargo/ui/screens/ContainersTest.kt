package com.ixvolix.cargo.ui.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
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
        assertEquals(2, state.containers.values.single { it.code == "CNT-777" }.destinationAgencyId)
    }
}

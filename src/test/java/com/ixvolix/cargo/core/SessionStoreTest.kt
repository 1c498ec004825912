/*
 * Checks SessionStore's permission rules on users set directly, with no server involved.
 * Operational area limits what role and permissions grant, and the allowed container statuses
 * depend on area. It also covers the fixed API base and what clear() keeps.
 */
package com.ixvolix.cargo.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
  private val session = SessionStore(ApplicationProvider.getApplicationContext())

  private fun signIn(area: String, role: String = "agent", scope: String = "assigned", vararg permissions: String) {
    // Each call replaces the saved user with a new user of id 1, so every assertion sees only the
    // most recent sign-in.
    session.user = AmbUser(id = 1, role = role, operationalArea = area, branchScope = scope, permissions = permissions.toSet())
  }

  @Test
  fun operationalAreaGatesPermissionsEvenForAdmins() {
    signIn("destination", role = "system_admin")
    assertFalse(session.can("items.add"))
    assertTrue(session.can("delivery.manage"))
    // At origin, items.manage grants items.add, while storage.manage grants nothing there.
    signIn("origin", "agent", "assigned", "items.manage", "storage.manage")
    assertTrue(session.can("items.add"))
    assertFalse(session.can("storage.manage"))
    // At office, shipments.manage grants quotes.save, but containers.status is refused.
    signIn("office", "agent", "assigned", "shipments.manage")
    assertTrue(session.can("quotes.save"))
    assertFalse(session.can("containers.status"))
  }

  @Test
  fun containerStatusFollowsTheArea() {
    signIn("origin", "agent", "assigned", "containers.status")
    assertTrue(session.canUseContainerStatus("departed"))
    assertFalse(session.canUseContainerStatus("arrived"))
    signIn("destination", "agent", "assigned", "containers.status")
    assertTrue(session.canUseContainerStatus("unloaded"))
    // A branch scope of all does not let office set the open status, so the area decides, not the
    // scope.
    signIn("office", "agent", "all", "containers.status")
    assertFalse(session.canUseContainerStatus("open"))
  }

  @Test
  fun onlyTheProductionBaseIsUsedAndClearKeepsLanguage() {
    // Setting another base is ignored, and the getter keeps returning PRODUCTION_API_BASE.
    session.apiBase = "https://elsewhere.example/api/"
    assertEquals(SessionStore.PRODUCTION_API_BASE, session.apiBase)
    session.language = "fr"
    session.token = "t"
    // clear() drops the token but keeps the chosen language.
    session.clear()
    assertEquals(null, session.token)
    assertEquals("fr", session.language)
  }
}

package com.ixvolix.cargo.ui.screens

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper

/** The staff screens in a NavHost of their routes, against the stand-in server, signed in through the repository. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class StaffScreenTest {
    // Effects resume on the test thread (the rule's default dispatcher resumes them on I/O threads).
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

    // State written while the last screen was torn down is applied here, and Compose's main dispatcher runs what it
    // posted then: Robolectric drops the main looper's messages between tests, and a dispatch lost that way leaves
    // that dispatcher stopped for the rest of the JVM, so a later test would never get idle.
    @get:Rule(order = 0) val applyLeftovers = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { Snapshot.sendApplyNotifications(); ShadowLooper.idleMainLooper() }
        }
    }
    val session = SessionStore(ApplicationProvider.getApplicationContext<Application>())
    val repository = AmbCargoRepository(session)
    lateinit var nav: NavHostController
    val state get() = StubServer.state

    fun signIn(user: String, password: String) = runBlocking {
        StubServer.start(); StubServer.reset()
        repository.login(user, password, "test").let { check(it.isSuccess) { "login: ${it.error}" } }
    }

    fun show(start: String) = compose.setContent {
        nav = rememberNavController()
        val id = listOf(navArgument("id") { type = NavType.IntType })
        NavHost(nav, start) {
            composable("dashboard") { DashboardScreen(session, repository, nav, {}, {}, 0L) }
            composable("customers") { CustomersScreen(session, repository, nav, 0L) }
            composable("customer/{id}", id) { CustomerDetailScreen(session, repository, nav, it.arguments!!.getInt("id"), 0L) }
            composable("scan") { ScanLookupScreen(session, repository, nav) }
            composable("shipment/{id}", id) { Text("shipment ${it.arguments!!.getInt("id")}") }
            composable("containers") { ContainersScreen(session, repository, nav, 0L) }
            composable("container/{id}", id) { ContainerDetailScreen(session, repository, nav, it.arguments!!.getInt("id"), 0L) }
        }
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

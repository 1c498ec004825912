package com.ixvolix.cargo

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbWhite
import kotlinx.coroutines.launch

// This file shows part 8 of 18 of the top-level declarations in MainActivity.kt.
// This part holds the scaffold that builds the staff app's top bar, bottom bar,
// navigation host and its screen transitions.
//
// Members used here and declared elsewhere:
//   fun navigateMain(target: String)  (local to StaffApp)
//   private fun AmbCargoTopBar(pageTitle: String, session: SessionStore, onMenu: () -> Unit, onProfile: () -> Unit, scrollBehavior: TopAppBarScrollBehavior)
//   private fun currentPageTitle(route: String): String

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StaffApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Empty until the NavHost publishes its first entry, so the route checks below never see null.
    val route = navBackStackEntry?.destination?.route.orEmpty()
    // Also the NavHost start destination; staff with a QR section start on the warehouse home.
    val homeRoute = if (session.hasQrSection()) StaffRoute.WarehouseHome else StaffRoute.ReceivingHome
    // True before the first back stack entry exists (route blank) when there is no QR section,
    // because the start destination is then ReceivingHome.
    val receivingHome = route == StaffRoute.ReceivingHome || (!session.hasQrSection() && route.isBlank())
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Branch order matters: receivingHome wins over any prefix, and any route starting with
    // "manage" maps to "manage". Recomputed only when route or receivingHome changes.
    val selectedMain = remember(route, receivingHome) {
        when {
            receivingHome -> "receiving"
            route.startsWith("warehouse") -> "warehouse"
            route.startsWith("manage") -> "manage"
            route.startsWith("dispatch") -> "warehouse"
            route.startsWith("staff/tracking") -> "customers"
            route.startsWith("users") || route.startsWith("manage/sections/user-add") -> "customers"
            route.startsWith("user-history") -> "customers"
            route == StaffRoute.Profile -> "profile"
            else -> "home"
        }
    }

    // The nested scroll connection lets the pinned top bar react to content scrolling. The padding
    // keeps content clear of both bars.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            AmbCargoTopBar(
                pageTitle = currentPageTitle(route),
                session = session,
                onMenu = remember(scope, drawerState) { { scope.launch { drawerState.open() } } },
                onProfile = remember(receivingHome, session, route, homeRoute, navController) {
                    { navigateMain("profile") }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {
            val onLanguage: (AppLanguage) -> Unit = remember(session) { session::setLanguage }
            val onNavigate: (String) -> Unit = remember(route, session, receivingHome, homeRoute, navController) {
                ::navigateMain
            }
            AmbCargoBottomBar(
                session = session,
                receivingHome = receivingHome,
                selectedMain = selectedMain,
                onLanguage = onLanguage,
                onNavigate = onNavigate
            )
        },
        containerColor = AmbWhite
    ) { padding ->
        val graphContent: NavGraphBuilder.() -> Unit = remember(session, repository, navController, scope, drawerState, receivingHome, route, homeRoute, onLanguageChanged, onLoggedOut) {
            {
                staffNavGraph(
                    session = session,
                    repository = repository,
                    navController = navController,
                    scope = scope,
                    drawerState = drawerState,
                    receivingHome = receivingHome,
                    route = route,
                    homeRoute = homeRoute,
                    onLanguageChanged = onLanguageChanged,
                    onLoggedOut = onLoggedOut,
                    builder = this
                )
            }
        }
        // Enter fades take 160 ms and exit fades 100 ms, so the old screen is gone before the new
        // one is fully shown. Pop transitions use the same timings.
        NavHost(
            navController = navController,
            startDestination = homeRoute,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            enterTransition = { fadeIn(animationSpec = tween(160)) },
            exitTransition = { fadeOut(animationSpec = tween(100)) },
            popEnterTransition = { fadeIn(animationSpec = tween(160)) },
            popExitTransition = { fadeOut(animationSpec = tween(100)) },
            builder = graphContent,
        )
    }
}

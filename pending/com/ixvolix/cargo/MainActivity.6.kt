package com.ixvolix.cargo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.CustomerShipmentDetailScreen
import kotlinx.coroutines.launch

@Composable
fun CustomerShipmentDestination(
    repository: AmbCargoRepository,
    nav: NavHostController,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    RefreshableRoute { refreshKey ->
        CustomerShipmentDetailScreen(
            repository,
            entry.arguments?.getInt("id") ?: 0,
            { nav.popBackStack() },
            refreshKey,
        )
    }
}

@Composable
private fun StaffApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Staff screens use dark status-bar icons.
    SystemBarAppearance(darkStatusIcons = true)

    val navController = rememberNavController()
    val receivingHome = isReceivingCrewHome(session)
    val homeRoute = if (receivingHome) "receiving" else "dashboard"
    val backStackEntry = navController.currentBackStackEntryAsState().value
    // Before the first entry exists, the route is treated as home.
    val route = backStackEntry?.destination?.route ?: homeRoute
    // Maps nested routes to the drawer item they belong to. The receiving home is highlighted as
    // "dashboard", matching the redirect in staffNavigateMain.
    val selectedMain = when {
        route.startsWith("customer/") || route.startsWith("shipment/") -> "customers"
        route.startsWith("container/") -> "containers"
        route.startsWith("delivery/") || route == "storage" -> "delivery"
        route == "cbm_estimator" -> "dashboard"
        route == "receiving" && receivingHome -> "dashboard"
        else -> route
    }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val headerScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()

    // Reset the collapsing header whenever the route changes.
    LaunchedEffect(route) {
        headerScrollBehavior.state.heightOffset = 0f
        headerScrollBehavior.state.contentOffset = 0f
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            AmbCargoDrawer(
                session = session,
                selectedMain = selectedMain,
                currentRoute = route,
                canOpen = { destination -> staffCanOpen(session, destination) },
                onNavigate = { target ->
                    scope.launch {
                        // close() suspends until the drawer has closed, so navigation only starts
                        // afterwards.
                        drawerState.close()
                        staffNavigateMain(
                            receivingHome,
                            session,
                            route,
                            homeRoute,
                            navController,
                            target,
                        )
                    }
                },
            )
        },
    ) {
        StaffAppMainContent(
            headerScrollBehavior = headerScrollBehavior,
            route = route,
            session = session,
            scope = scope,
            drawerState = drawerState,
            receivingHome = receivingHome,
            homeRoute = homeRoute,
            navController = navController,
            selectedMain = selectedMain,
            repository = repository,
            onLanguageChanged = onLanguageChanged,
            onLoggedOut = onLoggedOut,
        )
    }
}

private fun staffCanOpen(
    session: SessionStore,
    destination: MainDestination,
): Boolean = when (destination.route) {
    "daily_report" -> canOpenDailyReport(session)
    // These destinations open when ANY of several permissions is granted, which the
    // single-key `destination.permission` check can't express.
    "delivery" -> session.can("delivery.view") || session.can("storage.view")
    "customers" -> session.can("customers.view") || session.can("shipments.view") ||
        session.can("shipments.create") || session.can("customers.create")
    else -> destination.permission == null || session.can(destination.permission)
}

private fun staffNavigateMain(
    receivingHome: Boolean,
    session: SessionStore,
    route: String,
    homeRoute: String,
    navController: NavHostController,
    target: String,
) {
    val destination = when {
        // For the receiving crew, "dashboard" means the receiving screen, which is their home.
        target == "dashboard" && receivingHome -> "receiving"
        // A user with storage.view but not delivery.view is sent to "storage" instead of
        // "delivery".
        target == "delivery" &&
            !session.can("delivery.view") &&
            session.can("storage.view") -> "storage"
        else -> target
    }
    // Re-selecting the screen already shown is a no-op, so no duplicate entry is pushed.
    if (route == destination) return
    if (destination == homeRoute) {
        // Home usually sits at the bottom of the back stack, so popping back to it is enough.
        // popBackStack returns false when home is absent, and only then is home navigated to.
        val popped = navController.popBackStack(homeRoute, inclusive = false)
        if (!popped) {
            navController.navigate(homeRoute) {
                popUpTo(homeRoute) { inclusive = false }
                launchSingleTop = true
            }
        }
    } else {
        navController.navigate(destination) {
            // Every other main screen replaces whatever sits above home. saveState and
            // restoreState keep each screen's own nested stack when switching back and forth, and
            // Back from any main screen returns to home.
            popUpTo(homeRoute) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }
}

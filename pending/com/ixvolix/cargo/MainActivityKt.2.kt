package com.ixvolix.cargo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.DashboardScreen
import com.ixvolix.cargo.ui.screens.QuickReceivingScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Registers the staff app's navigation routes.
private fun NavGraphBuilder.registerRoutes(
    session: SessionStore,
    repository: AmbCargoRepository,
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    receivingHome: Boolean,
    route: String,
    homeRoute: String,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    composable("receiving") { entry -> ReceivingRoute(session, repository, navController, entry) }
    // Only the dashboard gets the drawer, scope and home-route values, because it alone owns the
    // menu and profile buttons.
    composable("dashboard") { entry -> DashboardRoute(session, repository, navController, scope, drawerState, receivingHome, route, homeRoute, entry) }
    composable("daily_report") { entry -> DailyReportRoute(session, repository, navController, entry) }
    composable("cbm_estimator") { entry -> CbmEstimatorRoute(navController, entry) }
    composable("customers") { entry -> CustomersRoute(session, repository, navController, entry) }
    // The "{id}" placeholder must match the name given to navArgument, or the argument is not
    // filled from the route.
    composable("customer/{id}", arguments = listOf(navArgument("id", ::customerIdArgument))) { entry -> CustomerRoute(session, repository, navController, entry) }
    composable("shipment/{id}", arguments = listOf(navArgument("id", ::shipmentIdArgument))) { entry -> ShipmentRoute(session, repository, navController, entry) }
    composable("containers") { entry -> ContainersRoute(session, repository, navController, entry) }
    composable("container/{id}", arguments = listOf(navArgument("id", ::containerIdArgument))) { entry -> ContainerRoute(session, repository, navController, entry) }
    composable("scan") { entry -> ScanRoute(session, repository, navController, entry) }
    composable("delivery") { entry -> DeliveryRoute(session, repository, navController, entry) }
    composable("storage") { entry -> StorageRoute(session, repository, navController, entry) }
    composable("delivery/{id}", arguments = listOf(navArgument("id", ::deliveryIdArgument))) { entry -> DeliveryDetailRoute(session, repository, navController, entry) }
    composable("printer_settings") { entry -> PrinterSettingsRoute(navController, entry) }
    // The route string must match the "profile" destination passed to navigateMain from the
    // dashboard.
    composable("profile") { entry -> ProfileRoute(session, repository, onLanguageChanged, onLoggedOut, entry) }
}

@Composable
private fun AnimatedContentScope.ReceivingRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    RefreshableRoute { refreshKey ->
        QuickReceivingScreen(session = session, repository = repository, navController = navController, refreshKey = refreshKey)
    }
}

@Composable
private fun AnimatedContentScope.DashboardRoute(
    session: SessionStore,
    repository: AmbCargoRepository,
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    receivingHome: Boolean,
    route: String,
    homeRoute: String,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    RefreshableRoute { refreshKey ->
        val onMenuClick: () -> Unit = remember(scope, drawerState) {
            {
                // DrawerState.open() and close() are suspend functions, so the toggle has to run
                // in a coroutine rather than directly in the click handler.
                scope.launch {
                    // The action depends on the state at click time, so one button both opens and
                    // closes the drawer.
                    if (drawerState.isClosed) drawerState.open() else drawerState.close()
                }
            }
        }
        // Every value the lambda captures is a key, so a changed route or home flag gives a new
        // lambda instead of navigating with stale values.
        val onProfileClick = remember(receivingHome, session, route, homeRoute, navController) {
            { navigateMain(receivingHome, session, route, homeRoute, navController, "profile") }
        }
        DashboardScreen(
            session = session,
            repository = repository,
            navController = navController,
            onMenuClick = onMenuClick,
            onProfileClick = onProfileClick,
            refreshKey = refreshKey
        )
    }
}

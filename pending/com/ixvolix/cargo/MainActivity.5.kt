package com.ixvolix.cargo

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.CustomerHomeScreen
import com.ixvolix.cargo.ui.screens.CustomerProfileScreen
import com.ixvolix.cargo.ui.screens.CustomerShipmentsScreen
import com.ixvolix.cargo.ui.screens.PublicTrackingScreen

// Enter and exit transitions of the customer NavHost.
private fun AnimatedContentTransitionScope<NavBackStackEntry>.customerEnterTransition() =
    fadeIn(animationSpec = tween(180)) +
        slideInHorizontally(animationSpec = tween(180)) { distance -> -distance / 24 }
/**
 * The exit lasts 120 ms against 180 ms for the enter, so the old screen fades out before the new
 * one settles.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.customerExitTransition() =
    fadeOut(animationSpec = tween(120))

/**
 * Route strings here must match those passed to nav.navigate. Navigating to a route not in the
 * graph throws.
 */
private fun NavGraphBuilder.buildCustomerGraph(
    session: SessionStore,
    repository: AmbCargoRepository,
    nav: NavHostController,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    composable("customer_home") {
        RefreshableRoute { refresh -> CustomerHomeScreen(
            session = session,
            repository = repository,
            onOpenShipment = { nav.navigate("customer_shipment/$it") },
            onOpenShipments = { nav.navigate("customer_shipments") },
            onTrack = { nav.navigate("customer_track") },
            refreshToken = refresh
        ) }
    }
    composable("customer_shipments") {
        RefreshableRoute { refresh -> CustomerShipmentsScreen(
            repository = repository,
            onOpenShipment = { nav.navigate("customer_shipment/$it") },
            refreshToken = refresh
        ) }
    }
    composable("customer_track") {
        RefreshableRoute { refresh -> PublicTrackingScreen(
            repository = repository,
            onBack = {
                nav.navigate("customer_home") {
                    // Pops back to the existing home entry and keeps it, and launchSingleTop
                    // reuses it, so leaving tracking never stacks a second home screen.
                    popUpTo("customer_home") { inclusive = false }
                    launchSingleTop = true
                }
            },
            refreshToken = refresh
        ) }
    }
    composable("customer_profile") {
        RefreshableRoute { refresh -> CustomerProfileScreen(
            session = session,
            repository = repository,
            onLanguageChange = onLanguageChanged,
            onLogout = onLoggedOut,
            refreshToken = refresh
        ) }
    }
    // The id is parsed as an Int, so callers must pass a numeric shipment id. The lambda's
    // AnimatedContentScope is passed on as animatedScope.
    composable(
        "customer_shipment/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType })
    ) { entry ->
        CustomerShipmentDestination(
            repository = repository,
            nav = nav,
            animatedScope = this,
            entry = entry
        )
    }
}

package com.ixvolix.cargo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.DeliveryDetailScreen
import com.ixvolix.cargo.ui.screens.DeliveryListScreen
import com.ixvolix.cargo.ui.screens.PrinterSettingsScreen
import com.ixvolix.cargo.ui.screens.ProfileScreen
import com.ixvolix.cargo.ui.screens.ScanLookupScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Staff app routes and the pull-to-refresh wrapper that hosts them.
@Composable
private fun scanLookupRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    RefreshableRoute { key -> ScanLookupScreen(session, repository, navController,key) }
}

@Composable
private fun deliveryListRouteZero(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    RefreshableRoute { key -> DeliveryListScreen(session, repository, navController, 0,key) }
}

@Composable
private fun deliveryListRouteOne(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // This differs from deliveryListRouteZero only in passing 1 instead of 0.
    RefreshableRoute { key -> DeliveryListScreen(session, repository, navController, 1,key) }
}

// The delivery detail route takes an integer "id" argument.
private fun NavArgumentBuilder.idArgument() {
    type = NavType.IntType
}

@Composable
private fun deliveryDetailRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing "id" argument falls back to 0.
    RefreshableRoute { key -> DeliveryDetailScreen(session, repository, navController, backStackEntry.arguments?.getInt("id") ?: 0,key) }
}

@Composable
private fun printerSettingsRoute(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // This route is not wrapped in RefreshableRoute, so it has no pull-to-refresh.
    PrinterSettingsScreen(navController)
}

@Composable
private fun profileRoute(session: SessionStore, repository: AmbCargoRepository, onLanguageChanged: (String) -> Unit, onLoggedOut: () -> Unit, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    RefreshableRoute { key ->
        ProfileScreen(session, repository, onLanguageChanged, onLoggedOut,key)
    }
}

// Wraps a route in pull-to-refresh; the content gets a key that changes on every refresh.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RefreshableRoute(content: @Composable (Long) -> Unit) {
    // Both values are remembered per route instance, so each route counts its own refreshes, and
    // they reset when the route leaves composition.
    var refreshing by remember { mutableStateOf(false) }
    var refreshVersion by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            refreshVersion++
            scope.launch {
                // The indicator stays up for a fixed 800 ms whether or not the screen has finished
                // reloading. The reload itself is driven by the new key, not by this delay.
                delay(800)
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // refreshVersion starts at 0 and goes up by one per pull, so a screen that keys its
        // loading on this value reloads on every refresh.
        content(refreshVersion)
    }
}

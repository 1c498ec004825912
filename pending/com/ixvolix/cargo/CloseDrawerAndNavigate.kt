package com.ixvolix.cargo

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import com.ixvolix.cargo.core.SessionStore

private suspend fun closeDrawerAndNavigate(
    drawerState: DrawerState,
    target: String,
    navController: NavHostController,
    receivingHome: Boolean,
    session: SessionStore,
    route: String,
    homeRoute: String,
) {
    // Waits for the drawer to finish closing before navigating.
    drawerState.close()
    // This target skips staffNavigateMain; launchSingleTop prevents stacking duplicate dashboard
    // entries.
    if (target == "dashboard_drawer") {
        navController.navigate("dashboard") { launchSingleTop = true }
    } else {
        staffNavigateMain(receivingHome, session, route, homeRoute, navController, target)
    }
}

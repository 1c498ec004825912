package com.ixvolix.cargo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.CbmEstimatorScreen
import com.ixvolix.cargo.ui.screens.ContainerDetailScreen
import com.ixvolix.cargo.ui.screens.ContainersScreen
import com.ixvolix.cargo.ui.screens.CustomerDetailScreen
import com.ixvolix.cargo.ui.screens.CustomersScreen
import com.ixvolix.cargo.ui.screens.DailyReceivingReportScreen
import com.ixvolix.cargo.ui.screens.ShipmentDetailScreen

// Routes for the daily report, CBM estimator, customer, shipment and container screens.
// Detail routes take an integer "id" argument.
private fun NavGraphBuilder.allRoutes(
    session: SessionStore,
    repository: AmbCargoRepository,
    navController: NavHostController,
) {
    composable("daily_report") {
        // The permission is checked each time this route composes, so reaching "daily_report" by
        // any navigation path without access shows the "Access denied" text instead of the report.
        if (session.canOpenDailyReport()) {
            DailyReceivingReportScreen(session, repository, navController)
        } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Access denied") }
    }

    // Only this route skips the session and repository, so it has no access check.
    composable("cbm_estimator") { CbmEstimatorScreen(navController) }
    composable(Screen.Customers.route) {
        RefreshableRoute { refresh ->
            CustomersScreen(session, repository, navController, refresh)
        }
    }
    // The id is declared as IntType so getInt can read it; if the arguments bundle is null the
    // screen receives id 0.
    composable(
        Screen.CustomerDetail.route,
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) {
        RefreshableRoute { refresh ->
            CustomerDetailScreen(
                session,
                repository,
                navController,
                it.arguments?.getInt("id") ?: 0,
                refresh,
            )
        }
    }
    // Same id rule as the customer detail route: a missing bundle gives id 0.
    composable(
        Screen.ShipmentDetail.route,
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) {
        RefreshableRoute { refresh ->
            ShipmentDetailScreen(
                session,
                repository,
                navController,
                it.arguments?.getInt("id") ?: 0,
                refresh,
            )
        }
    }
    composable(Screen.Containers.route) {
        RefreshableRoute { refresh ->
            ContainersScreen(session, repository, navController, refresh)
        }
    }
    // Same id rule as the customer detail route: a missing bundle gives id 0.
    composable(
        Screen.ContainerDetail.route,
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) {
        RefreshableRoute { refresh ->
            ContainerDetailScreen(
                session,
                repository,
                navController,
                it.arguments?.getInt("id") ?: 0,
                refresh,
            )
        }
    }
}

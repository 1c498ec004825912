package com.ixvolix.cargo

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbNavySoft
import com.ixvolix.cargo.ui.theme.AmbWhite

/**
 * Customer shell: top bar, bottom tabs and the customer navigation graph.
 */
@Composable
private fun CustomerApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    // The bars are white, so the status icons are drawn dark to stay visible.
    SystemBarAppearance(darkStatusIcons = true)
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is null until the first destination is attached, so it falls back to an empty
    // string, which matches no tab and no detail prefix.
    val current = backStackEntry?.destination?.route.orEmpty()
    
    // Check if current route is a detail screen
    val isDetailScreen = current.startsWith("customer_shipment/")
    
    // Map shipment detail routes to shipments tab for highlighting
    val selectedTab = if (current.startsWith("customer_shipment/")) "customer_shipments" else current

    Scaffold(
        topBar = {
            // Hide top bar on detail and tracking screens
            if (!isDetailScreen && current != "customer_track") {
                Surface(
                    color = AmbWhite,
                    shadowElevation = 1.dp
                ) {
                    appBar()
                }
            }
        },
        bottomBar = {
            // Hide bottom navigation on detail screens
            if (!isDetailScreen) {
                NavigationBar(
                    containerColor = AmbWhite
                ) {
                    customerDestinations.forEach { destination ->
                        val label = stringResource(destination.labelRes)
                        val selected = selectedTab == destination.route
                        // Keyed on the controller and destination so each tab keeps the same click
                        // lambda across recompositions.
                        val onClick = remember(navController, destination) {
                            {
                                navController.navigate(destination.route) {
                                    // Popping back to customer_home with saveState, and restoring
                                    // on arrival, lets each tab keep its own back stack while the
                                    // stack never holds more than home plus one tab.
                                    popUpTo("customer_home") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        }
                        NavigationBarItem(
                            selected = selected,
                            onClick = onClick,
                            icon = {
                                Icon(
                                    destination.icon,
                                    contentDescription = label
                                )
                            },
                            label = { 
                                Text(
                                    label,
                                    fontSize = 10.sp
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = AmbNavy,
                                selectedTextColor = AmbNavy,
                                indicatorColor = AmbNavySoft
                            )
                        )
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        val graph: NavGraphBuilder.() -> Unit = remember(session, repository, navController, onLanguageChanged, onLoggedOut) {
            {
                buildCustomerGraph(
                    session = session,
                    repository = repository,
                    nav = navController,
                    onLanguageChanged = onLanguageChanged,
                    onLoggedOut = onLoggedOut
                )
            }
        }
        
        NavHost(
            navController = navController,
            startDestination = "customer_home",
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            enterTransition = { 
                fadeIn(
                    animationSpec = tween(180),
                    initialAlpha = 0f
                ) + slideInHorizontally(
                    animationSpec = tween(180),
                    initialOffsetX = { it / 24 }
                )
            },
            exitTransition = { 
                fadeOut(
                    animationSpec = tween(120),
                    targetAlpha = 0f
                )
            },
            popEnterTransition = { fadeIn(animationSpec = tween(180)) },
            popExitTransition = { fadeOut(animationSpec = tween(120)) },
            builder = graph
        )
    }
}

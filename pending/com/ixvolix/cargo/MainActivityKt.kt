package com.ixvolix.cargo

import android.net.Uri
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.screens.LoginScreen
import com.ixvolix.cargo.ui.screens.PublicHomeScreen
import com.ixvolix.cargo.ui.screens.PublicTrackingScreen
import com.ixvolix.cargo.ui.screens.RegisterScreen

private fun AnimatedContentTransitionScope<NavBackStackEntry>.guestAppEnterTransition(): EnterTransition {
    // The entry slides in from the left by a 24th of the width, e.g. 45 px on a 1080 px screen.
    return fadeIn(animationSpec = tween(durationMillis = 180), initialAlpha = 0f) +
        slideInHorizontally(animationSpec = tween(durationMillis = 180)) { fullWidth -> -fullWidth / 24 }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.guestAppExitTransition(): ExitTransition {
    // The exit fades in 120 ms, shorter than the 180 ms entry, so the old screen is gone before
    // the new one settles.
    return fadeOut(animationSpec = tween(durationMillis = 120), targetAlpha = 0f)
}

private fun NavGraphBuilder.guestAppRoutes(
    session: SessionStore,
    onLanguageChanged: (String) -> Unit,
    nav: NavHostController,
    repository: AmbCargoRepository,
    onAuthenticated: () -> Unit
) {
    composable("public_home") {
        // The query is URI-encoded so that slashes, spaces or '?' in user input stay inside the
        // {query} segment and still match "public_track/{query}".
        PublicHomeScreen(
            session = session,
            onLanguageChanged = onLanguageChanged,
            onOpenLogin = { nav.navigate("login") },
            onOpenRegister = { nav.navigate("register") },
            onOpenTracking = { query ->
                nav.navigate("public_track/${Uri.encode(query)}")
            }
        )
    }

    composable("login") {
        LoginScreen(
            session = session,
            repository = repository,
            onLoginSuccess = onAuthenticated,
            onBack = { nav.popBackStack() },
            onRegisterClick = { nav.navigate("register") },
            onTrackingClick = { nav.navigate("public_track") }
        )
    }

    composable("register") {
        RegisterScreen(
            session = session,
            repository = repository,
            onRegisterSuccess = onAuthenticated,
            onBack = { nav.popBackStack() },
            onLoginClick = { nav.navigate("login") }
        )
    }

    composable(
        route = "public_track",
        arguments = emptyList()
    ) {
        PublicTrackingScreen(
            repository = repository,
            onBack = { nav.popBackStack() }
        )
    }
    // The bare "public_track" route above serves the login screen's link with no query; this one
    // carries a query typed on the home screen.
    composable(
        route = "public_track/{query}",
        arguments = listOf(
            navArgument("query") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { entry ->
        val initialQuery = entry.arguments?.getString("query").orEmpty()
        PublicTrackingScreen(
            repository = repository,
            initialQuery = initialQuery,
            onBack = { nav.popBackStack() }
        )
    }
}

package com.ixvolix.cargo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore

@Composable
private fun AmbCargoApp(
    session: SessionStore,
    repository: AmbCargoRepository,
) {
    // Starts false on every fresh composition, so each launch begins in GuestApp whatever the
    // session already holds. Only onAuthenticated sets it to true.
    var authenticated by remember { mutableStateOf(false) }
    // Seeded from the session and then updated only through the onLanguageChanged callbacks.
    // Changing it recomputes the layout direction below.
    var language by remember { mutableStateOf(session.language) }
    // Provided above all three branches, so a language change flips the layout direction for
    // whichever app is showing, including during login.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirectionFor(language)) {
        if (!authenticated) {
            // The language is re-read from the session before switching branches. This way the
            // signed-in app starts with whatever the session holds once login completes.
            GuestApp(
                session = session,
                repository = repository,
                onLanguageChanged = { language = it },
                onAuthenticated = {
                    language = session.language
                    authenticated = true
                },
            )
        } else if (session.user?.accountType == "customer") {
            CustomerApp(
                session = session,
                repository = repository,
                onLanguageChanged = { language = it },
                onLoggedOut = { authenticated = false },
            )
        } else {
            // Any authenticated session whose user is null, or whose account type is not exactly
            // "customer", lands here.
            StaffApp(
                session = session,
                repository = repository,
                onLanguageChanged = { language = it },
                onLoggedOut = { authenticated = false },
            )
        }
    }
}

// Walks the chain of context wrappers until the hosting activity is reached.
private fun Context.findHostActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        // Checked before unwrapping because an Activity is itself a ContextWrapper. Unwrapping
        // first would walk past it.
        if (current is Activity) return current
        current = current.baseContext
    }
    // Reached when the chain ends at a context that is not a wrapper, so callers must handle a
    // missing activity.
    return null
}

@Composable
private fun SystemBarAppearance(
    darkStatusIcons: Boolean,
    darkNavigationIcons: Boolean = true,
) {
    val view = LocalView.current
    // Preview and layout-editor views have no hosting activity window to style.
    if (view.isInEditMode) return
    // Runs after every successful composition, so changed icon flags are reapplied on
    // recomposition.
    SideEffect {
        val window = view.context.findHostActivity()?.window ?: return@SideEffect
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // Contrast enforcement exists only from API 29. Left enabled, the system may draw a scrim
        // over the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A "light appearance" bar uses dark icons, so true here means dark status-bar icons.
        insetsController.isAppearanceLightStatusBars = darkStatusIcons
        insetsController.isAppearanceLightNavigationBars = darkNavigationIcons
    }
}

private const val GuestHomeRoute = "public_home"

@Composable
private fun GuestApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onAuthenticated: () -> Unit,
) {
    val nav = rememberNavController()
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route.orEmpty()
    // Only the home route gets light status icons. Every other route gets dark ones, as does the
    // empty route before the first entry exists.
    SystemBarAppearance(darkStatusIcons = currentRoute != GuestHomeRoute)
    // Enter slides in by 1/24 of the width, e.g. 45 px on a 1080 px screen. Pop-enter uses the
    // negative offset so it comes from the opposite side. Exits fade faster (120 ms) than entries
    // (180 ms).
    NavHost(
        navController = nav,
        startDestination = GuestHomeRoute,
        enterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(180)) { it / 24 } },
        exitTransition = { fadeOut(tween(120)) },
        popEnterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(180)) { -it / 24 } },
        popExitTransition = { fadeOut(tween(120)) },
    ) {
        // Every in-graph navigation uses launchSingleTop, so repeating the current route does not
        // stack a duplicate entry.
        composable(GuestHomeRoute) {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicHomeScreen(padding, repository) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_tracking") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicTrackingScreen(padding, repository) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_shipping_quote") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                ShippingQuoteScreen(padding, null, session.language, repository) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_pickup_request") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PickupRequestScreen(padding, null, session.language, repository, {}) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_tariffs") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicTariffsScreen(padding)
            }
        }
        composable("public_destinations") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicDestinationsScreen(padding)
            }
        }
        composable("public_contact") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicContactScreen(padding, null)
            }
        }
        composable("public_register_create") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                CustomerRegisterScreen(
                    padding,
                    repository,
                    onLogin = {
                        nav.navigate("public_login") {
                            // Clears the stack up to and including home, so login becomes the only
                            // entry and back cannot return to the registration form.
                            popUpTo(GuestHomeRoute) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                    onOtpCreate = {
                        nav.navigate("public_login") {
                            popUpTo(GuestHomeRoute) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                ) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_register_send_otp") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                CustomerOtpRegisterScreen(
                    padding,
                    repository,
                    onBack = { nav.popBackStack() },
                    onOtpCreate = {
                        nav.navigate("public_login") {
                            popUpTo(GuestHomeRoute) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                ) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        composable("public_login") {
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                LoginScreen(
                    padding,
                    session,
                    repository,
                    onAuthenticated = onAuthenticated,
                ) { nav.navigate(it) { launchSingleTop = true } }
            }
        }
        // A missing "orderId" argument becomes an empty string rather than null.
        composable("public_order") { entry ->
            PublicScaffold(
                session = session,
                onNavigate = { nav.navigate(it) { launchSingleTop = true } },
                onLanguageChanged = onLanguageChanged,
            ) { padding ->
                PublicOrderScreen(
                    modifier = padding.consumeWindowInsets(WindowInsets.systemBars),
                    orderId = entry.arguments?.getString("orderId").orEmpty(),
                    repository = repository,
                    onBack = { nav.popBackStack() },
                )
            }
        }
    }
}

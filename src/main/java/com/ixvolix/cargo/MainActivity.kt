/*
 * Runs the single-activity Compose app and wires hardware barcode scanners into it. The activity
 * listens for scanner broadcasts only between onStart and onStop. While a capture is active it
 * also feeds key events to a key wedge and sends each finished code through HardwareBarcodeBridge.
 * AmbCargoApp holds the signed-in flag and the language, and shows a guest, customer or staff
 * shell, passing the shared SessionStore and AmbCargoRepository down to it. The staff shell works
 * out a home route, a highlighted tab and a permission-filtered drawer and bottom bar from the
 * session, and sends tab and drawer navigation through staffNavigateMain. Most screens sit inside
 * RefreshableRoute, which gives them a counter that goes up on each pull-to-refresh.
 */
package com.ixvolix.cargo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.rememberAsyncImagePainter
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.LocalAmbLanguage
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.hasDailyReportNavigationRole
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge
import com.ixvolix.cargo.scanner.HardwareBarcodeReceiver
import com.ixvolix.cargo.scanner.ScannerKeyWedge
import com.ixvolix.cargo.scanner.ZebraDataWedgeSetup
import com.ixvolix.cargo.ui.screens.CbmEstimatorScreen
import com.ixvolix.cargo.ui.screens.ContainerDetailScreen
import com.ixvolix.cargo.ui.screens.ContainersScreen
import com.ixvolix.cargo.ui.screens.CustomerDetailScreen
import com.ixvolix.cargo.ui.screens.CustomerHomeScreen
import com.ixvolix.cargo.ui.screens.CustomerProfileScreen
import com.ixvolix.cargo.ui.screens.CustomerShipmentDetailScreen
import com.ixvolix.cargo.ui.screens.CustomerShipmentsScreen
import com.ixvolix.cargo.ui.screens.CustomersScreen
import com.ixvolix.cargo.ui.screens.DailyReceivingReportScreen
import com.ixvolix.cargo.ui.screens.DashboardScreen
import com.ixvolix.cargo.ui.screens.DeliveryDetailScreen
import com.ixvolix.cargo.ui.screens.DeliveryListScreen
import com.ixvolix.cargo.ui.screens.LoginScreen
import com.ixvolix.cargo.ui.screens.PrinterSettingsScreen
import com.ixvolix.cargo.ui.screens.ProfileScreen
import com.ixvolix.cargo.ui.screens.PublicHomeScreen
import com.ixvolix.cargo.ui.screens.PublicTrackingScreen
import com.ixvolix.cargo.ui.screens.QuickReceivingScreen
import com.ixvolix.cargo.ui.screens.RegisterScreen
import com.ixvolix.cargo.ui.screens.ScanLookupScreen
import com.ixvolix.cargo.ui.screens.ShipmentDetailScreen
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbMuted
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbNavySoft
import com.ixvolix.cargo.ui.theme.AmbWhite
import com.ixvolix.cargo.ui.theme.AmbYellow
import com.ixvolix.cargo.ui.theme.AmbcargoTheme
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambWhite
import com.ixvolix.cargo.ui.theme.ambYellow
import com.ixvolix.cargo.update.AppUpdateOverlay
import com.ixvolix.cargo.util.ambImageRequest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The one activity. It keeps a single scanner receiver and key wedge for its whole life and builds
 * the Compose tree in onCreate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Tracks whether hardwareReceiver is registered, so onStart never registers it twice and
     * onStop never unregisters a receiver that is not registered. unregisterReceiver throws
     * IllegalArgumentException in that case.
     */
    private var hardwareReceiverRegistered = false
    /**
     * The same receiver object is registered on every start and unregistered on every stop,
     * because unregisterReceiver needs the instance that was registered.
     */
    private val hardwareReceiver = HardwareBarcodeReceiver()
    /**
     * Gets every key event while a hardware capture is active. A non-null result from accept
     * counts as a complete scanned code.
     */
    private val keyWedge = ScannerKeyWedge()

    override fun onStart() {
        super.onStart()
        // Process-wide flag read by Compose code. It is set true here and false in onStop, so it
        // follows the activity's visible lifetime.
        ambAppInForeground.value = true
        if (!hardwareReceiverRegistered) {
            // Both scanner broadcast actions share one filter, so one receiver handles Sunmi and
            // Zebra intents.
            val filter = IntentFilter().apply {
                addAction(HardwareBarcodeBridge.SUNMI_ACTION)
                addAction(HardwareBarcodeBridge.ZEBRA_ACTION)
            }
            // Scanner broadcasts come from other apps, so the receiver has to be exported.
            ContextCompat.registerReceiver(this, hardwareReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            // Set only after registerReceiver returns, so an exception during registration leaves
            // the flag false.
            hardwareReceiverRegistered = true
        }
        // Runs on every start and is not gated by the registration flag, so the DataWedge
        // configuration is sent again each time the activity becomes visible.
        ZebraDataWedgeSetup.configure(this)
    }

    override fun onStop() {
        // Cleared before the receiver is removed, so no foreground reader sees true while
        // broadcasts are no longer being received.
        ambAppInForeground.value = false
        if (hardwareReceiverRegistered) {
            // Paired with the registration in onStart. The flag check keeps a stop without a
            // matching start from throwing.
            unregisterReceiver(hardwareReceiver)
            hardwareReceiverRegistered = false
        }
        super.onStop()
    }

    /**
     * When no capture is active, keys follow normal dispatch. When a capture is active, each event
     * goes to the wedge first. Only an event that completes a code is consumed (true) and emitted.
     * Events that return null still go on to super, so focused views also receive them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (HardwareBarcodeBridge.hasActiveCapture()) {
            val scanned = keyWedge.accept(event)
            if (scanned != null) {
                HardwareBarcodeBridge.emit(scanned)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Sets up edge-to-edge drawing before the content, so the system bar insets used by the
     * scaffolds and navigationBarsPadding apply from the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Provides the activity as the activity-result registry owner, so activity result
            // launchers inside the screens register against this activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this@MainActivity) {
                AmbcargoTheme {
                    // remember keeps one SessionStore and one repository for the life of this
                    // composition. Both are built on applicationContext rather than the activity
                    // itself.
                    val sessionStore = remember { SessionStore(applicationContext) }
                    val repository = remember { AmbCargoRepository(sessionStore) }
                    // The Box stacks its children, so AppUpdateOverlay, declared after the app, is
                    // drawn on top of every shell.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        AmbCargoApp(
                            sessionStore,
                            repository,
                        )
                        AppUpdateOverlay()
                    }
                }
            }
        }
    }
}

/**
 * Global Compose state, so any composable that reads it recomposes when the activity starts or
 * stops. It begins as true before onStart first runs.
 */
internal val ambAppInForeground: MutableState<Boolean> = mutableStateOf(true)

/**
 * Order here is the bottom bar's left-to-right order. The drawer also looks entries up by route
 * with first, which throws NoSuchElementException if the customers, scan, delivery or containers
 * entry is removed. The fourth argument is the permission key. Dashboard and daily_report have
 * none, and daily_report is gated separately in staffCanOpen.
 */
private val bottomDestinations = listOf(
    MainDestination("customers", "customers", Icons.Default.PeopleAlt, "customers.view"),
    MainDestination("scan", "scan", Icons.Default.QrCodeScanner, "items.view"),
    MainDestination("dashboard", "dashboard", Icons.Default.Home),
    MainDestination("containers", "containers", Icons.Default.LocalShipping, "containers.view"),
    MainDestination("daily_report", "rapport", Icons.Default.AssignmentTurnedIn),
    MainDestination("delivery", "delivery", Icons.Default.Inventory2, "delivery.view")
)

/**
 * The routes must match those registered in buildCustomerGraph. The bottom bar navigates to them
 * by these exact strings and compares them with the current route to highlight a tab.
 */
private val customerDestinations = listOf(
    CustomerDestination("customer_home", R.string.home, Icons.Default.Home),
    CustomerDestination("customer_shipments", R.string.shipments, Icons.Default.Inventory2),
    CustomerDestination("customer_track", R.string.track, Icons.Default.Search),
    CustomerDestination("customer_profile", R.string.account, Icons.Default.Person)
)

/**
 * Returns false with no signed-in user. Otherwise the decision is made from the user's role code
 * and role label together.
 */
private fun SessionStore.canOpenDailyReport(): Boolean {
    val currentUser = user ?: return false
    return hasDailyReportNavigationRole(currentUser.role, currentUser.roleLabel)
}

/**
 * True only when the user can both create shipments and add items, is not assigned to the
 * destination area, and has a receiving role. StaffApp uses the result to make "receiving" the
 * home route instead of "dashboard".
 */
private fun SessionStore.isReceivingCrewHome(): Boolean {
    val currentUser = user ?: return false
    if (!can("shipments.create") || !can("items.add")) return false
    if (currentUser.operationalArea == "destination") return false
    // Normalizes the role code so spelling variants match the set. For example, "Warehouse-Agent"
    // becomes "warehouse_agent" and " Receiving Clerk" becomes "receiving_clerk", both members.
    val normalizedRole = currentUser.role.trim().lowercase().replace('-', '_').replace(' ', '_')
    val receivingRoles = setOf(
        "receiving_agent",
        "receiving",
        "receiver",
        "warehouse_receiver",
        "warehouse_agent",
        "warehouse_staff",
        "agent_entrepot",
        "agent_d_entrepot",
        "warehouse_receptionist",
        "agent_de_reception",
        "agent_magasinier",
        "agent_reception",
        "reception_agent",
        "receptionist",
        "receiving_clerk",
        "warehouse_reception",
        "agent_warehouse"
    )
    // Fall back to the displayed role label and job title when the role code is not a known receiving role
    val visibleLabel = "${currentUser.roleLabel} ${currentUser.jobTitle}".lowercase()
    // The code check comes first. The label check is a substring test on role label plus job
    // title, so any label containing "receiving", such as "Receiving Supervisor", also qualifies.
    // The apostrophe is listed in both typographic and straight forms because contains compares
    // characters exactly.
    return normalizedRole in receivingRoles || listOf(
        "receiving",
        "réception",
        "reception",
        "agent entrepôt",
        "agent entrepot",
        "agent d’entrepôt",
        "agent d'entrepôt",
        "warehouse agent"
    ).any { visibleLabel.contains(it) }
}

/**
 * Root composable. It decides which shell to show and owns the two pieces of state all shells
 * share: the signed-in flag and the current language.
 */
@Composable
private fun AmbCargoApp(
    session: SessionStore,
    repository: AmbCargoRepository,
) {
    // A saved token and user open the app signed in; checkSession drops them on a 401 or 403.
    val authenticatedState = remember { mutableStateOf(!session.token.isNullOrBlank() && session.user != null) }
    // Delegated from authenticatedState. The same MutableState object is handed to checkSession,
    // so a change made there is seen here and recomposes the branch below.
    var authenticated by authenticatedState
    // Seeded once from the stored language. After that it changes only through the shells'
    // callbacks and the re-read on sign-in.
    var language by remember { mutableStateOf(session.language) }
    // Provided above all three branches, so a language change reaches whichever app is showing,
    // including during login.
    LaunchedEffect(authenticated) {
        // Keyed on authenticated, so signing in starts the session work and signing out cancels
        // the running coroutine, including the supervisor. Nothing is launched while signed out.
        if (authenticated) {
            checkSession(repository, session, authenticatedState)
            // authenticated is read again after checkSession returns, because checkSession can set
            // the shared state to false. In that case the supervisor is never started.
            if (authenticated) runAmbCargoSupervisor(session, repository)
        }
    }
    // Layout direction and language are provided around every branch, so each shell reads the same
    // LocalAmbLanguage value.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirectionFor(language), LocalAmbLanguage provides language) {
        if (!authenticated) {
            // On sign-in, the language is reloaded from the session before authenticated flips, so
            // the shell that appears uses whatever language the session holds.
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
            // Chosen only when the account type is exactly "customer". Any other value, or a null
            // user, falls through to the staff shell.
            CustomerApp(
                session = session,
                repository = repository,
                onLanguageChanged = { language = it },
                onLoggedOut = { authenticated = false },
            )
        } else {
            // Signing out only flips authenticated. The LaunchedEffect above then cancels its
            // work, and the guest shell replaces this one.
            StaffApp(
                session = session,
                repository = repository,
                onLanguageChanged = { language = it },
                onLoggedOut = { authenticated = false },
            )
        }
    }
}

// The app's languages (en, fr, zh) are all written left to right.
private fun layoutDirectionFor(language: String): LayoutDirection = LayoutDirection.Ltr

// Session start-up: warm the screens from the disk cache, load the app data, recover the outbox.
internal suspend fun runSessionTasks(session: SessionStore, repository: AmbCargoRepository) {
    // Order matters: cached data is restored first so screens can show it, then fresh data is
    // loaded, and the outbox is recovered last. The outbox step runs only when the session holds a
    // user, keyed by that user's id.
    repository.restorePreviouslyViewedData()
    loadAppData(session, repository)
    session.user?.let { recoverOutbox(session, it.id) }
}

// Walks the chain of context wrappers until the hosting activity is reached.
private fun Context.findHostActivity(): Activity? {
    // Activity is itself a ContextWrapper, so the check inside the loop finds it before
    // baseContext is taken. The loop ends with null once a context in the chain is not a wrapper.
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
private fun SystemBarAppearance(
    darkStatusIcons: Boolean,
    darkNavigationIcons: Boolean = true,
) {
    // Preview and layout-editor views have no activity window, so the function returns before
    // registering the effect.
    val view = LocalView.current
    if (view.isInEditMode) return
    // SideEffect runs after every successful composition, so the flags are reapplied whenever
    // either parameter changes, for example when the guest route moves away from the home screen.
    SideEffect {
        val window = view.context.findHostActivity()?.window ?: return@SideEffect
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // Contrast enforcement exists from API 29 onward. Turning it off keeps the system from
        // drawing its own scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // A light appearance means dark icons, so passing darkStatusIcons straight to
        // isAppearanceLightStatusBars gives dark icons when true.
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = darkStatusIcons
        insetsController.isAppearanceLightNavigationBars = darkNavigationIcons
    }
}

/**
 * The guest home is the only guest route with light status-bar icons. Every other guest route gets
 * dark ones through the comparison in GuestApp.
 */
private const val GuestHomeRoute = "public_home"

@Composable
private fun GuestApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onAuthenticated: () -> Unit,
) {
    val nav = rememberNavController()
    // An empty route before the first entry exists still differs from GuestHomeRoute, so dark
    // icons are used until the home entry appears.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route.orEmpty()
    SystemBarAppearance(darkStatusIcons = currentRoute != GuestHomeRoute)
    // Forward navigation fades in while sliding in from the right by one twenty-fourth of the
    // width. Back navigation slides in from the left. On a 1080 px wide screen that is a 45 px
    // shift over 180 ms.
    NavHost(
        navController = nav,
        startDestination = GuestHomeRoute,
        enterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(180)) { it / 24 } },
        exitTransition = { fadeOut(tween(120)) },
        popEnterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(180)) { -it / 24 } },
        popExitTransition = { fadeOut(tween(120)) },
    ) {
        // The guest graph includes the login and register screens. Their success callback is
        // onAuthenticated, which swaps this whole shell out rather than navigating inside it.
        guestAppRoutes(session, onLanguageChanged, nav, repository, onAuthenticated)
    }
}

@Composable
private fun CustomerApp(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    // The customer shell always uses dark status-bar icons.
    SystemBarAppearance(darkStatusIcons = true)
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Empty until the NavHost has an entry. Both the bar visibility checks and the tab highlight
    // below read this string.
    val current = backStackEntry?.destination?.route.orEmpty()
    
    // Check if current route is a detail screen
    val isDetailScreen = current.startsWith("customer_shipment/")
    
    // Map shipment detail routes to shipments tab for highlighting
    val selectedTab = if (current.startsWith("customer_shipment/")) "customer_shipments" else current

    // The top bar is hidden on shipment detail and tracking screens, and the bottom bar is hidden
    // only on shipment detail screens. The Scaffold padding changes accordingly.
    Scaffold(
        topBar = {
            // Hide top bar on detail and tracking screens
            if (!isDetailScreen && current != "customer_track") {
                Surface(
                    color = AmbWhite,
                    shadowElevation = 1.dp
                ) {
                    BrandTopBar()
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
                        // The click lambda is remembered per controller and destination, so
                        // NavigationBarItem gets the same lambda across recompositions instead of
                        // a new one each time.
                        val onClick = remember(navController, destination) {
                            {
                                // Popping to customer_home with saveState and restoreState gives
                                // each tab one instance above the home route and brings back its
                                // earlier state when the tab is chosen again.
                                navController.navigate(destination.route) {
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
                // The NavHost below rebuilds its graph when its builder changes. Remembering the
                // builder keyed on these inputs keeps the graph stable across ordinary
                // recompositions.
                buildCustomerGraph(
                    session = session,
                    repository = repository,
                    nav = navController,
                    onLanguageChanged = onLanguageChanged,
                    onLoggedOut = onLoggedOut
                )
            }
        }
        
        // The route pattern strings here must match those in buildCustomerGraph. startDestination
        // is also the popUpTo anchor used by the tab clicks.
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

// The customer app's white top bar with the logo, app name and subtitle.
@Composable
private fun BrandTopBar() = appBar()

// Enter and exit transitions for a customer screen (the customer NavHost sets its own inline).
private fun AnimatedContentTransitionScope<NavBackStackEntry>.customerEnterTransition() =
    fadeIn(animationSpec = tween(180)) +
        slideInHorizontally(animationSpec = tween(180)) { distance -> -distance / 24 }
private fun AnimatedContentTransitionScope<NavBackStackEntry>.customerExitTransition() =
    fadeOut(animationSpec = tween(120))

/**
 * Customer routes. Each screen except shipment detail is reached from the bottom bar. Shipment
 * detail is opened with "customer_shipment/" followed by an integer id.
 */
private fun NavGraphBuilder.buildCustomerGraph(
    session: SessionStore,
    repository: AmbCargoRepository,
    nav: NavHostController,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    // The shipment id passed to the route must be an integer, because the detail route declares
    // its id argument as IntType.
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
    // Back from tracking navigates to customer_home and pops everything above it, instead of
    // popping one entry. It lands on home however tracking was reached.
    composable("customer_track") {
        RefreshableRoute { refresh -> PublicTrackingScreen(
            repository = repository,
            onBack = {
                nav.navigate("customer_home") {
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
    // The id is parsed as an integer, so a route whose id is not numeric does not match this
    // destination.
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

/**
 * Reads the shipment id from the entry's arguments and falls back to 0 when they are missing. Back
 * pops one entry off the controller.
 */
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

/**
 * Staff shell. It works out the home route and highlighted tab from the session and current route,
 * and feeds them to a modal drawer that wraps the main scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // Recomputed on each recomposition from the current session. It decides both the start
    // destination and how dashboard navigation is redirected.
    val receivingHome = session.isReceivingCrewHome()
    val homeRoute = if (receivingHome) "receiving" else "dashboard"
    val backStackEntry = navController.currentBackStackEntryAsState().value
    // Falls back to homeRoute before the controller has an entry, so the first frame highlights
    // and titles the home screen.
    val route = backStackEntry?.destination?.route ?: homeRoute
    // Maps detail and secondary routes to the tab they belong to. For example, "shipment/{id}"
    // highlights customers and "storage" highlights delivery. "receiving" highlights dashboard
    // only when it is the home route, because that tab is then relabelled Receive.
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
    // The header hides as content scrolls up and comes back as soon as it scrolls down.
    val headerScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()

    // Reset the collapsing header whenever the route changes.
    LaunchedEffect(route) {
        // Resets both offsets on each route change, so a new screen never opens with the header
        // half collapsed from the previous screen's scroll.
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
                        // Runs in a coroutine because closing the drawer suspends. Navigation
                        // starts only after the close finishes.
                        closeDrawerAndNavigate(drawerState, target, navController, receivingHome, session, route, homeRoute)
                    }
                },
            )
        },
    ) {
        StaffAppMainContent(
            scrollBehavior = headerScrollBehavior,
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

/**
 * Decides whether a staff destination appears in the drawer or bottom bar. Daily report ignores
 * the destination's permission field and uses the role check. Any other destination with no
 * permission, such as dashboard, always opens.
 */
private fun staffCanOpen(
    session: SessionStore,
    destination: MainDestination,
): Boolean = when (destination.route) {
    "daily_report" -> session.canOpenDailyReport()
    // These destinations open when ANY of several permissions is granted, which the
    // single-key `destination.permission` check can't express.
    "delivery" -> session.can("delivery.view") || session.can("storage.view")
    "customers" -> session.can("customers.view") || session.can("shipments.view") ||
        session.can("shipments.create") || session.can("customers.create")
    else -> destination.permission == null || session.can(destination.permission)
}

/**
 * Single path for tab, drawer and profile navigation. It redirects targets that depend on the
 * session, skips navigating to the current route, and keeps the back stack rooted at homeRoute.
 */
private fun staffNavigateMain(
    receivingHome: Boolean,
    session: SessionStore,
    route: String,
    homeRoute: String,
    navController: NavHostController,
    target: String,
) {
    // A dashboard target becomes "receiving" when that is home. A delivery target becomes
    // "storage" when the user can view storage but not deliveries. For example, with only
    // storage.view, delivery resolves to storage.
    val destination = when {
        target == "dashboard" && receivingHome -> "receiving"
        target == "delivery" &&
            !session.can("delivery.view") &&
            session.can("storage.view") -> "storage"
        else -> target
    }
    // route is the destination pattern, so this matches only top-level routes. A detail screen
    // such as "customer/{id}" never equals a tab target, and the tab still navigates.
    if (route == destination) return
    // Going home pops back to the existing home entry. popBackStack returns false when home is not
    // on the stack, and only then is home navigated to as a single top entry.
    if (destination == homeRoute) {
        val popped = navController.popBackStack(homeRoute, inclusive = false)
        if (!popped) {
            navController.navigate(homeRoute) {
                popUpTo(homeRoute) { inclusive = false }
                launchSingleTop = true
            }
        }
    } else {
        // Every other destination replaces whatever sits above home, saving that state and
        // restoring the target's earlier state. Only home and one main destination are on the
        // stack.
        navController.navigate(destination) {
            popUpTo(homeRoute) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }
}

// The staff app's scaffold: top bar, bottom bar, navigation host and its screen transitions.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StaffAppMainContent(
    scrollBehavior: TopAppBarScrollBehavior,
    route: String,
    session: SessionStore,
    scope: CoroutineScope,
    drawerState: DrawerState,
    receivingHome: Boolean,
    homeRoute: String,
    navController: NavHostController,
    selectedMain: String,
    repository: AmbCargoRepository,
    onLanguageChanged: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    // The nested scroll connection lets the top bar react to content scrolling. The padding
    // keeps content clear of both bars.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            AmbCargoTopBar(
                pageTitle = currentPageTitle(route),
                session = session,
                onMenu = remember(scope, drawerState) { { scope.launch { openStaffDrawer(drawerState) } } },
                onProfile = remember(receivingHome, session, route, homeRoute, navController) {
                    { staffNavigateTo(receivingHome, session, route, homeRoute, navController)("profile") }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {
            val canOpen: (MainDestination) -> Boolean = remember(session) { session.staffDrawerCanOpen() }
            val onNavigate: (String) -> Unit = remember(route, session, receivingHome, homeRoute, navController) {
                // The returned lambda captures route, which is why route is one of the remember
                // keys. A stale route would make staffNavigateMain's same-route check wrong.
                staffNavigateTo(receivingHome, session, route, homeRoute, navController)
            }
            AmbCargoBottomBar(
                session = session,
                receivingHome = receivingHome,
                selectedRoute = selectedMain,
                canOpen = canOpen,
                onNavigate = onNavigate
            )
        },
        containerColor = AmbWhite
    ) { padding ->
        val graphContent: NavGraphBuilder.() -> Unit = remember(session, repository, navController, scope, drawerState, receivingHome, route, homeRoute, onLanguageChanged, onLoggedOut) {
            {
                // route and drawerState are among the remember keys, so the staff graph is rebuilt
                // each time the route changes.
                registerRoutes(
                    session = session,
                    repository = repository,
                    navController = navController,
                    scope = scope,
                    drawerState = drawerState,
                    receivingHome = receivingHome,
                    route = route,
                    homeRoute = homeRoute,
                    onLanguageChanged = onLanguageChanged,
                    onLoggedOut = onLoggedOut
                )
            }
        }
        // Starts at homeRoute, the same route staffNavigateMain uses as its popUpTo anchor, so the
        // two stay consistent.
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

/**
 * Small accessors for the state holders that refreshableRouteRefresh reads and writes.
 */
private fun refreshableRouteRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value
private fun setRefreshableRouteRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }
private fun refreshableRouteVersion(refreshVersion: MutableLongState): Long = refreshVersion.longValue
private fun setRefreshableRouteVersion(refreshVersion: MutableLongState, value: Long) { refreshVersion.longValue = value }

// Starts a refresh unless one is already running and bumps the version so the content reloads.
private fun refreshableRouteRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshVersion: MutableLongState,
) {
    // A refresh already in progress stops a second pull from bumping the version again.
    if (refreshableRouteRefreshing(refreshing)) return
    setRefreshableRouteRefreshing(refreshing, true)
    // Incremented before the coroutine is launched, so content keyed on the version reloads in the
    // same frame the refresh starts.
    setRefreshableRouteVersion(refreshVersion, refreshableRouteVersion(refreshVersion) + 1L)
    scope.launch {
        setRefreshableRouteRefreshing(refreshing, false)
    }
}

// Content of the pull-to-refresh box, keyed on the current refresh version.
@Composable
private fun BoxScope.RefreshableRouteContent(
    content: @Composable (Long) -> Unit,
    refreshVersion: MutableLongState,
) {
    content(refreshableRouteVersion(refreshVersion))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AmbCargoTopBar(
    pageTitle: String,
    session: SessionStore,
    onMenu: () -> Unit,
    onProfile: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    // The scrolled container color matches the normal one, so the bar does not change color as
    // content scrolls under it.
    CenterAlignedTopAppBar(
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = AmbWhite,
            scrolledContainerColor = AmbWhite,
            navigationIconContentColor = AmbBlack,
            titleContentColor = AmbBlack,
            actionIconContentColor = AmbBlack,
        ),
        navigationIcon = {
            Box(
                modifier = Modifier
                    .padding(start = 14.dp)
                    .size(48.dp)
                    .background(AmbYellow, RoundedCornerShape(16.dp))
                    .clickable(onClick = onMenu),
                contentAlignment = Alignment.Center,
            ) {
                // The menu icon sits in a 48 dp yellow tile, which is also the click target.
                Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.open_menu), modifier = Modifier.size(26.dp))
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The app name is the main title. The page title below it is capped at one line
                // and ends with an ellipsis when too long.
                Text(stringResource(R.string.app_name), color = AmbBlack, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 0.15.sp, lineHeight = 21.sp)
                Text(
                    pageTitle,
                    color = AmbMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        actions = {
            StaffProfileAvatar(
                session = session,
                onClick = onProfile,
                modifier = Modifier.padding(end = 14.dp),
                size = 48.dp,
            )
        },
        scrollBehavior = scrollBehavior,
    )
}

// Click handlers for the navigation drawer entries.
private fun navigateDailyReport(onNavigate: (String) -> Unit) = onNavigate("daily_report")

private fun navigateReceiving(onNavigate: (String) -> Unit) {
    onNavigate("receiving")
}

private fun navigateCustomers(onNavigate: (String) -> Unit) {
    onNavigate("customers")
}

private fun navigateCustomersAgain(onNavigate: (String) -> Unit) {
    onNavigate("customers")
}

private fun navigateScan(onNavigate: (String) -> Unit) {
    onNavigate("scan")
}

private fun navigateDeliveryTarget(onNavigate: (String) -> Unit, deliveryTarget: String) {
    onNavigate(deliveryTarget)
}

/**
 * Sends the "dashboard_drawer" marker rather than "dashboard". closeDrawerAndNavigate handles it
 * with a plain navigation, so the drawer's dashboard entry opens the dashboard screen even when
 * receiving is home.
 */
private fun navigateDashboard(onNavigate: (String) -> Unit) {
    onNavigate("dashboard_drawer")
}

private fun navigateContainers(onNavigate: (String) -> Unit) {
    onNavigate("containers")
}

private fun navigateStorage(onNavigate: (String) -> Unit) {
    onNavigate("storage")
}

private fun navigatePrinterSettings(onNavigate: (String) -> Unit) = onNavigate("printer_settings")

private fun navigateProfile(onNavigate: (String) -> Unit) {
    onNavigate("profile")
}

/**
 * Drawer entry. The selected row gets a yellow fill and bold label. The icon has no content
 * description because the label already names the row.
 */
@Composable
private fun DrawerRow(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    NavigationDrawerItem(
        label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, null) },
        shape = RoundedCornerShape(14.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = AmbYellow,
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = AmbBlack,
            unselectedIconColor = Color(0xFF73736F),
            selectedTextColor = AmbBlack,
            unselectedTextColor = AmbBlack
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
}

/**
 * Floating navy bar above the system navigation bar. It shows only the destinations canOpen
 * allows, in bottomDestinations order.
 */
@Composable
private fun AmbCargoBottomBar(
    session: SessionStore,
    receivingHome: Boolean,
    selectedRoute: String,
    canOpen: (MainDestination) -> Boolean,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // filter keeps the list order, so hidden entries leave no gaps and the rest keep their
    // relative positions.
    val visibleDestinations = bottomDestinations.filter(canOpen)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            shape = RoundedCornerShape(24.dp),
            color = AmbNavy,
            shadowElevation = 12.dp
        ) {
            BottomBarRow(visibleDestinations, receivingHome, session, selectedRoute, onNavigate)
        }
    }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.guestAppEnterTransition(): EnterTransition {
    return fadeIn(animationSpec = tween(durationMillis = 180), initialAlpha = 0f) +
        slideInHorizontally(animationSpec = tween(durationMillis = 180)) { fullWidth -> -fullWidth / 24 }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.guestAppExitTransition(): ExitTransition {
    return fadeOut(animationSpec = tween(durationMillis = 120), targetAlpha = 0f)
}

/**
 * Guest routes. "public_home" must match GuestHomeRoute, which is both the start destination and
 * the key for the light status-bar icons.
 */
private fun NavGraphBuilder.guestAppRoutes(
    session: SessionStore,
    onLanguageChanged: (String) -> Unit,
    nav: NavHostController,
    repository: AmbCargoRepository,
    onAuthenticated: () -> Unit
) {
    composable("public_home") {
        // The tracking query is URL-encoded before going into the route, so spaces or slashes in a
        // tracking number do not break route matching.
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

    // Both success callbacks are the shell's onAuthenticated. After them, this guest graph is
    // discarded rather than popped.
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

    // Tracking without a query, used by the login screen's tracking link.
    composable(
        route = "public_track",
        arguments = emptyList()
    ) {
        PublicTrackingScreen(
            repository = repository,
            onBack = { nav.popBackStack() }
        )
    }
    // Tracking with a pre-filled query. The empty default together with orEmpty gives an empty
    // initial query when the argument is missing.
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
    // Receiving and dashboard are both always registered, whichever one is home. A user whose home
    // is receiving can still reach the dashboard from the drawer.
    composable("receiving") { entry -> ReceivingRoute(session, repository, navController, entry) }
    composable("dashboard") { entry -> DashboardRoute(session, repository, navController, scope, drawerState, receivingHome, route, homeRoute, entry) }
    // daily_report, cbm_estimator, customers, customer/{id}, shipment/{id}, containers, container/{id}
    allRoutes(session, repository, navController)
    composable("scan") { entry -> scanLookupRoute(session, repository, navController, this, entry) }
    composable("delivery") { entry -> deliveryListRoute(session, repository, navController, this, entry) }
    composable("storage") { entry -> storageListRoute(session, repository, navController, this, entry) }
    // The id argument uses the same integer type as the other detail routes, so "delivery/" must
    // be followed by a numeric id.
    composable("delivery/{id}", arguments = listOf(navArgument("id", NavArgumentBuilder::idArgument))) { entry -> deliveryDetailRoute(session, repository, navController, this, entry) }
    composable("printer_settings") { entry -> printerSettingsRoute(navController, this, entry) }
    // The route string must match the "profile" destination passed to staffNavigateMain from the
    // dashboard.
    composable("profile") { entry -> profileRoute(session, repository, onLanguageChanged, onLoggedOut, this, entry) }
}

@Composable
private fun AnimatedContentScope.ReceivingRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    // Refreshing gives QuickReceivingScreen a new refreshKey value.
    RefreshableRoute { refreshKey ->
        QuickReceivingScreen(session = session, repository = repository, nav = navController, refreshKey = refreshKey)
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
    // The remembered callbacks are created inside the refresh wrapper, so each refresh reuses them
    // as long as their keys are unchanged.
    RefreshableRoute { refreshKey ->
        val onMenuClick: () -> Unit = remember(scope, drawerState) {
            {
                scope.launch {
                    // The dashboard's menu button toggles the drawer. The top bar's button in
                    // StaffAppMainContent only opens it.
                    if (drawerState.isClosed) drawerState.open() else drawerState.close()
                }
            }
        }
        // Profile opens through staffNavigateMain, so it lands one level above home like any other
        // main destination.
        val onProfileClick = remember(receivingHome, session, route, homeRoute, navController) {
            { staffNavigateMain(receivingHome, session, route, homeRoute, navController, "profile") }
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

/**
 * Route patterns shared by the staff graph. Detail patterns carry an {id} placeholder, which staff
 * code fills with an integer.
 */
private enum class Screen(val route: String) {
    Customers("customers"), CustomerDetail("customer/{id}"), ShipmentDetail("shipment/{id}"), Containers("containers"), ContainerDetail("container/{id}")
}

// Routes for the daily report, CBM estimator, customer, shipment and container screens.
// Detail routes take an integer "id" argument.
private fun NavGraphBuilder.allRoutes(
    session: SessionStore,
    repository: AmbCargoRepository,
    navController: NavHostController,
) {
    composable("daily_report") {
        // The permission is checked again when the screen is composed. A navigation that reaches
        // the route without the drawer's check shows the access-denied text instead of the report.
        if (session.canOpenDailyReport()) {
            DailyReceivingReportScreen(session, repository, navController)
        } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Access denied") }
    }

    // The estimator is not wrapped in RefreshableRoute, so it has no pull-to-refresh.
    composable("cbm_estimator") { CbmEstimatorScreen(navController) }
    composable(Screen.Customers.route) {
        RefreshableRoute { refresh ->
            CustomersScreen(session, repository, navController, refresh)
        }
    }
    composable(
        Screen.CustomerDetail.route,
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) {
        // A missing id argument becomes 0 before it reaches the screen. The same applies to the
        // shipment and container detail routes below.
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

// Staff app routes and the pull-to-refresh wrapper that hosts them.
@Composable
private fun scanLookupRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The scan screen gets the refresh key, so a pull reloads it like the other list screens.
    RefreshableRoute { key -> ScanLookupScreen(session, repository, navController,key) }
}

@Composable
private fun deliveryListRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Same screen as storage, called with 0 where storageListRoute passes 1.
    RefreshableRoute { key -> DeliveryListScreen(session, repository, navController, 0,key) }
}

@Composable
private fun storageListRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // This differs from deliveryListRoute only in passing 1 instead of 0.
    RefreshableRoute { key -> DeliveryListScreen(session, repository, navController, 1,key) }
}

// The delivery detail route takes an integer "id" argument.
private fun NavArgumentBuilder.idArgument() {
    type = NavType.IntType
}

@Composable
private fun deliveryDetailRoute(session: SessionStore, repository: AmbCargoRepository, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The id falls back to 0 when the entry has no arguments.
    RefreshableRoute { key -> DeliveryDetailScreen(session, repository, navController, backStackEntry.arguments?.getInt("id") ?: 0,key) }
}

@Composable
private fun printerSettingsRoute(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Shown directly, without the refresh wrapper.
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
    // Both values use plain remember, so they reset when the route leaves composition. The key
    // starts at 0 again each time the screen is shown anew.
    var refreshing by remember { mutableStateOf(false) }
    var refreshVersion by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    // On each pull the version goes up first, so the content sees a new key at once, for example 0
    // becomes 1 on the first pull. The indicator is then held for 800 ms whether or not the
    // screen's reload has finished.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            refreshVersion++
            scope.launch {
                delay(800)
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        content(refreshVersion)
    }
}

// Round avatar: the profile photo if there is one, otherwise the first letter of the name,
// otherwise a generic person icon.
@Composable
private fun StaffProfileAvatar(
    session: SessionStore,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp
) {
    val context = LocalContext.current
    val user = session.user
    // An empty string when there is no user or no photo URL, so the blank check below picks the
    // fallback.
    val profileImageUrl = user?.profilePhotoUrl.orEmpty()
    // First character of the trimmed name, uppercased. For example, "  warehouse desk" gives "W".
    // It is empty when the name is null or blank.
    val initials = session.user?.name?.trim()?.firstOrNull()?.uppercaseChar()?.toString().orEmpty()
    Surface(
        onClick = onClick,
        modifier = modifier.size(size),
        shape = CircleShape,
        color = AmbNavy,
        contentColor = AmbYellow,
        shadowElevation = 3.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The photo wins over the initial, and the initial wins over the generic icon. The
            // branches are checked in that order.
            when {
                profileImageUrl.isNotBlank() -> {
                    // The request is built with the session as well as the URL. Crop with a
                    // circular clip fills the 48 dp avatar without stretching.
                    Image(
                        painter = rememberAsyncImagePainter(ambImageRequest(context, profileImageUrl, session)),
                        contentDescription = stringResource(R.string.profile),
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                initials.isNotBlank() -> Text(
                    text = initials,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 15.sp
                )
                else -> Icon(
                    Icons.Default.Person,
                    contentDescription = stringResource(R.string.profile),
                    modifier = Modifier.size(21.dp)
                )
            }
        }
    }
}

/**
 * Drawer sheet, at most 310 dp wide. It passes a non-null current route into the sheet content.
 */
@Composable
private fun AmbCargoDrawer(
    session: SessionStore,
    selectedMain: String,
    currentRoute: String?,
    canOpen: (MainDestination) -> Boolean,
    onNavigate: (String) -> Unit
) {
    ModalDrawerSheet(
        modifier = Modifier.widthIn(max = 310.dp),
        drawerContainerColor = AmbWhite,
        drawerContentColor = AmbBlack
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AmbWhite),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A null current route becomes empty, so the exact-match selection checks in the sheet
            // simply fail.
            AmbCargoDrawerSheet(session, currentRoute.orEmpty(), onNavigate, canOpen, selectedMain)
        }
    }
}

/**
 * Drawer content: a yellow header with user details, a floor-operations section shown only when it
 * has entries, a workspace section, then printer and profile rows.
 */
@Composable
private fun ColumnScope.AmbCargoDrawerSheet(
    session: SessionStore,
    currentRoute: String,
    onNavigate: (String) -> Unit,
    canOpen: (MainDestination) -> Boolean,
    selectedMain: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ambYellow)
            .padding(start = 20.dp, top = 30.dp, end = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.size(width = 112.dp, height = 58.dp),
            shape = RoundedCornerShape(14.dp),
            color = ambWhite
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("AMB", fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            session.user?.name.orEmpty(),
            color = ambBlack,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp
        )
        Text(session.displayTitle(), color = ambBlack.copy(alpha = 0.68f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // The area line is hidden for blank or "auto". Known areas use localized labels. Others
        // have underscores turned into spaces, and all are uppercased. For example, "cross_dock"
        // is shown as "CROSS DOCK".
        session.user?.operationalArea?.takeIf { it.isNotBlank() && it != "auto" }?.let { area ->
            Text(
                when (area.lowercase()) {
                    "origin" -> stringResource(R.string.area_origin)
                    "destination" -> stringResource(R.string.area_destination)
                    "office" -> stringResource(R.string.area_office)
                    else -> area.replace('_', ' ')
                }.uppercase(Locale.getDefault()),
                color = ambBlack.copy(alpha = 0.55f),
                fontSize = 9.sp
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // These lookups throw if bottomDestinations ever loses one of these routes.
    val customersDestination = bottomDestinations.first { it.route == "customers" }
    val scanDestination = bottomDestinations.first { it.route == "scan" }
    val deliveryDestination = bottomDestinations.first { it.route == "delivery" }
    val containersDestination = bottomDestinations.first { it.route == "containers" }
    // The same two permissions that isReceivingCrewHome requires first. Users with both get the
    // Receive packages row.
    val canReceivePackages = session.can("shipments.create") && session.can("items.add")
    if (session.canOpenDailyReport()) DrawerRow(
        Icons.Filled.AssignmentTurnedIn,
        "Rapport · Daily receiving",
        currentRoute == "daily_report"
    ) { onNavigate("daily_report") }
    // Users who can receive see customers inside the receiving block instead, so the customers row
    // appears at most once.
    val showCustomers = !canReceivePackages && canOpen(customersDestination)
    val showScan = canOpen(scanDestination)
    val canDelivery = session.can("delivery.view")
    val canStorage = session.can("storage.view")
    val showDelivery = canOpen(deliveryDestination)

    // The section header is shown only when at least one floor row will follow it.
    val hasFloorOperations =
        canReceivePackages || showCustomers || showScan || showDelivery

    if (hasFloorOperations) {
        Text(
            stringResource(R.string.floor_operations),
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 7.dp),
            color = ambMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold
        )
        if (canReceivePackages) {
            DrawerRow(
                Icons.Filled.AddAPhoto,
                stringResource(R.string.receive_packages),
                currentRoute == "receiving"
            ) { onNavigate("receiving") }
            if (canOpen(customersDestination)) DrawerRow(
                Icons.Filled.PeopleAlt,
                stringResource(R.string.customers),
                selectedMain == "customers"
            ) { onNavigate("customers") }
        } else {
            if (showCustomers) DrawerRow(
                Icons.Filled.PeopleAlt,
                stringResource(R.string.customers),
                selectedMain == "customers"
            ) { onNavigate("customers") }
        }
        if (showScan) DrawerRow(
            Icons.Filled.QrCodeScanner,
            stringResource(R.string.scan_package),
            selectedMain == "scan"
        ) { onNavigate("scan") }
        if (showDelivery) {
            // A user with only storage access is sent to "storage", with the warehouse icon and
            // storage label.
            val deliveryRoute = if (canDelivery) "delivery" else "storage"
            val deliveryIcon = if (canDelivery) Icons.Filled.HowToReg else Icons.Filled.Warehouse
            val deliveryLabel = when {
                canDelivery && canStorage -> R.string.delivery_storage
                canStorage -> R.string.storage
                else -> R.string.delivery
            }
            // With both permissions, storage has its own workspace row, so this row highlights
            // only on delivery routes. Otherwise selectedMain is used, which also maps "storage"
            // to delivery.
            val selected =
                if (canDelivery && canStorage) currentRoute == "delivery" || currentRoute.startsWith("delivery/")
                else selectedMain == "delivery"
            DrawerRow(
                deliveryIcon,
                stringResource(deliveryLabel),
                selected
            ) { onNavigate(deliveryRoute) }
        }
    }
    Text(
        stringResource(R.string.workspace),
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 7.dp),
        color = ambMuted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold
    )
    // The dashboard row is always shown and goes through the "dashboard_drawer" marker.
    DrawerRow(Icons.Filled.Home, stringResource(R.string.dashboard), selectedMain == "dashboard") {
        navigateDashboard(onNavigate)
    }
    if (canOpen(containersDestination)) DrawerRow(
        Icons.Filled.LocalShipping,
        stringResource(R.string.containers),
        selectedMain == "containers"
    ) {
        onNavigate("containers")
    }
    // Storage gets its own row only when delivery also exists. With storage alone, the floor row
    // already opens storage.
    if (canStorage && canDelivery) {
        DrawerRow(Icons.Filled.Warehouse, stringResource(R.string.storage), currentRoute == "storage") {
            onNavigate("storage")
        }
    }
    HorizontalDivider(
        Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
    DrawerRow(Icons.Filled.Print, "Printer settings", currentRoute == "printer_settings") {
        onNavigate("printer_settings")
    }
    // Profile is highlighted through selectedMain because the "profile" route falls through that
    // mapping unchanged.
    DrawerRow(Icons.Filled.AccountCircle, stringResource(R.string.profile), selectedMain == "profile") {
        onNavigate("profile")
    }
    // The weight pushes the footer to the bottom of the drawer's column.
    Spacer(Modifier.weight(1f))
    Text(
        stringResource(R.string.amb_cargo_mobile),
        modifier = Modifier.padding(22.dp),
        color = ambMuted,
        style = MaterialTheme.typography.labelSmall
    )
}

// Bottom bar row: lays out each visible destination and passes the matching label to BottomBarItem.
@Composable
private fun BottomBarRow(
    visibleDestinations: List<MainDestination>,
    receivingHome: Boolean,
    session: SessionStore,
    selectedRoute: String?,
    onNavigate: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each item gets weight 1, so the visible destinations split the bar width equally.
        visibleDestinations.forEach { destination ->
            val label = when {
                // When receiving is home, the dashboard tab is labelled "Receive". BottomBarItem
                // also checks for this exact text to swap the icon.
                destination.route == "dashboard" && receivingHome -> "Receive"
                // Matches staffNavigateMain's redirect, so a user who only has storage.view sees
                // "Storage" on the tab that opens storage.
                destination.route == "delivery" &&
                    !session.can("delivery.view") &&
                    session.can("storage.view") -> stringResource(R.string.storage)
                else -> null
            }
            BottomBarItem(
                destination = destination,
                selected = selectedRoute == destination.route,
                onNavigate = onNavigate,
                labelOverride = label,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Bottom navigation bar item: a bubble behind an icon with a label beneath it,
// animated between selected and unselected states.
@Composable
private fun BottomBarItem(
    destination: MainDestination,
    selected: Boolean,
    onNavigate: (String) -> Unit,
    labelOverride: String? = null,
    modifier: Modifier = Modifier
) {
    // Size and colors animate over 160 ms. A selected bubble grows from 32 to 40 dp and fills
    // yellow.
    val bubbleSize by animateDpAsState(
        targetValue = if (selected) 40.dp else 32.dp,
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_bubble_size"
    )
    val bubbleBg by animateColorAsState(
        targetValue = if (selected) AmbYellow else Color.Transparent,
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_bubble_color"
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) AmbYellow else AmbWhite.copy(alpha = 0.82f),
        animationSpec = tween(durationMillis = 160),
        label = "bottom_nav_label_color"
    )
    // An override label wins. Otherwise known routes use string resources, and any other route
    // shows its label key as given.
    val label = labelOverride ?: when (destination.route) {
        "dashboard" -> stringResource(R.string.dashboard)
        "daily_report" -> "Rapport"
        "containers" -> stringResource(R.string.containers)
        "scan" -> stringResource(R.string.scan)
        "delivery" -> stringResource(R.string.delivery)
        "customers" -> stringResource(R.string.customers)
        else -> destination.labelKey
    }
    // The icon swap depends on the override being exactly "Receive", so the label text here and in
    // BottomBarRow must change together.
    val icon = if (destination.route == "dashboard" && labelOverride == "Receive") {
        Icons.Default.AddAPhoto
    } else {
        destination.icon
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(18.dp))
            .clickable { onNavigate(destination.route) }
            .padding(top = 7.dp, bottom = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(bubbleSize)
                .background(bubbleBg, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(if (destination.route == "scan" || selected) 22.dp else 20.dp),
                tint = if (selected) AmbBlack else AmbWhite.copy(alpha = 0.82f)
            )
        }
        // The spacer shrinks from 4 to 2 dp while the bubble grows by 8 dp, so the selected label
        // sits 6 dp lower overall.
        Spacer(Modifier.height(if (selected) 2.dp else 4.dp))
        Text(
            label,
            fontSize = 9.2.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = labelColor,
            lineHeight = 10.sp,
            maxLines = 1
        )
    }
}

// Maps a navigation route to the title shown in the top bar.
@Composable
private fun currentPageTitle(route: String): String = when {
    // Prefix checks come before exact matches, so "delivery/{id}" gets the delivery title before
    // the plain "delivery" case is reached. Any unlisted route, including "dashboard", gets the
    // dashboard title.
    route.startsWith("customer/")       -> stringResource(R.string.customer)
    route.startsWith("shipment/")       -> stringResource(R.string.shipment)
    route.startsWith("container/")      -> stringResource(R.string.container)
    route.startsWith("delivery/")       -> stringResource(R.string.delivery)
    route == "storage"                  -> stringResource(R.string.storage)
    route == "profile"                  -> stringResource(R.string.profile)
    route == "printer_settings"         -> "Printer settings"
    route == "cbm_estimator"            -> stringResource(R.string.cbm_estimator)
    route == "receiving"                -> "Receiving"
    route == "daily_report"             -> "Rapport"
    route == "customers"                -> stringResource(R.string.customers)
    route == "containers"               -> stringResource(R.string.containers)
    route == "scan"                     -> stringResource(R.string.scan)
    route == "delivery"                 -> stringResource(R.string.delivery)
    else                                -> stringResource(R.string.dashboard)
}

/**
 * The suspending close returns after the drawer has finished closing, so navigation never starts
 * under a half-open drawer.
 */
private suspend fun closeDrawerAndNavigate(
    drawerState: DrawerState,
    target: String,
    navController: NavHostController,
    receivingHome: Boolean,
    session: SessionStore,
    route: String,
    homeRoute: String,
) {
    drawerState.close()
    if (target == "dashboard_drawer") {
        // The marker is turned into a single-top navigation to "dashboard". When receiving is
        // home, this puts the dashboard above it instead of popping back to home.
        navController.navigate("dashboard") { launchSingleTop = true }
    } else {
        staffNavigateMain(receivingHome, session, route, homeRoute, navController, target)
    }
}

private suspend fun openStaffDrawer(drawerState: DrawerState) {
    drawerState.open()
}

private suspend fun openStaffDrawerNested(drawerState: DrawerState) {
    drawerState.open()
}

/**
 * Wraps staffCanOpen as a lambda. The bottom bar remembers it keyed on the session.
 */
private fun SessionStore.staffDrawerCanOpen(): (MainDestination) -> Boolean = { staffCanOpen(this, it) }

private fun SessionStore.staffRailCanOpen(): (MainDestination) -> Boolean = { staffCanOpen(this, it) }

/**
 * Curried form of staffNavigateMain. It fixes the navigation context and returns a function of the
 * target, which is why callers remember it keyed on the current route.
 */
private fun staffNavigateTo(
    receivingHome: Boolean,
    session: SessionStore,
    route: String,
    homeRoute: String,
    navController: NavHostController,
): (String) -> Unit = { target ->
    staffNavigateMain(
        receivingHome = receivingHome,
        session = session,
        route = route,
        homeRoute = homeRoute,
        navController = navController,
        target = target,
    )
}

private suspend fun stopRefreshingAfterDelay(refreshing: MutableState<Boolean>) {
    delay(350)
    refreshing.value = false
}

/**
 * A customer tab: its route, the string resource id for its label, and its icon.
 */
private data class CustomerDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector
)

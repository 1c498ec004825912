package com.ixvolix.cargo

import androidx.navigation.NavHostController
import com.ixvolix.cargo.core.SessionStore

/**
 * Binds session and route state so callers supply only a target; every call goes through
 * staffNavigateMain.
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

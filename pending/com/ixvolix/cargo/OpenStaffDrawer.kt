package com.ixvolix.cargo

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has opened or the call is cancelled.
 */
private suspend fun openStaffDrawer(drawerState: DrawerState) {
    drawerState.open()
}

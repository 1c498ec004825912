package com.ixvolix.cargo

import androidx.compose.material3.DrawerState

/**
 * Same as openStaffDrawer: suspends until the drawer finishes opening.
 */
private suspend fun openStaffDrawerNested(drawerState: DrawerState) {
    drawerState.open()
}

package com.ixvolix.cargo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.hasDailyReportNavigationRole

internal val ambAppInForeground: MutableState<Boolean> = mutableStateOf(true)

private val bottomDestinations = listOf(
    MainDestination("customers", "customers", Icons.Default.PeopleAlt, "customers.view"),
    MainDestination("scan", "scan", Icons.Default.QrCodeScanner, "items.view"),
    MainDestination("dashboard", "dashboard", Icons.Default.Home),
    MainDestination("containers", "containers", Icons.Default.LocalShipping, "containers.view"),
    MainDestination("daily_report", "rapport", Icons.Default.AssignmentTurnedIn),
    MainDestination("delivery", "delivery", Icons.Default.Inventory2, "delivery.view")
)

private val customerDestinations = listOf(
    CustomerDestination("customer_home", R.string.home, Icons.Default.Home),
    CustomerDestination("customer_shipments", R.string.shipments, Icons.Default.Inventory2),
    CustomerDestination("customer_track", R.string.track, Icons.Default.Search),
    CustomerDestination("customer_profile", R.string.account, Icons.Default.Person)
)

private fun SessionStore.canOpenDailyReport(): Boolean {
    // With no signed-in user the daily report is never offered.
    val currentUser = user ?: return false
    return hasDailyReportNavigationRole(currentUser.role, currentUser.roleLabel)
}

private fun SessionStore.isReceivingCrewHome(): Boolean {
    val currentUser = user ?: return false
    // Both permissions are required before the role is even looked at.
    if (!can("shipments.create") || !can("items.add")) return false
    // Users in the destination area are excluded even when their role or label matches.
    if (currentUser.operationalArea == "destination") return false
    // Hyphens and spaces become underscores, so a role code like "Warehouse-Agent " matches
    // "warehouse_agent" in the set below.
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
    // Label matching is a substring test, so any label containing "receiving" (for example
    // "Receiving Supervisor") qualifies; accented and unaccented spellings and both apostrophe
    // forms are listed separately because no accent folding is done.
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

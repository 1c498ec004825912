/*
 * Starts the dashboard's data loads as separate coroutines in the receiver scope, so they run side
 * by side. Each load writes only its own state holders, so the order in which they finish does not
 * matter. The permission flags decide which loads run, and force is passed through to every one of
 * them.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.Agency
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ContainerInfo
import com.ixvolix.cargo.core.DashboardStats
import com.ixvolix.cargo.core.Shipment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchDashboardLoads(
    canViewShipments: Boolean,
    canViewContainers: Boolean,
    repository: AmbCargoRepository,
    force: Boolean,
    stats: MutableState<DashboardStats?>,
    error: MutableState<String?>,
    shipments: MutableState<List<Shipment>>,
    containers: MutableState<List<ContainerInfo>>,
    selectedContainerId: MutableState<Int?>,
    agencies: MutableState<List<Agency>>,
) {
    // Stats load on every call, whatever the permissions are.
    launch { loadDashboardStats(repository, force, stats, error) }
    if (canViewShipments) {
        launch { loadShipments(repository, force, shipments) }
    }
    if (canViewContainers) {
        launch { loadContainers(repository, force, containers, selectedContainerId) }
    }
    // Agencies are needed by both the shipment and the container views, so holding either
    // permission is enough to load them.
    if (canViewContainers || canViewShipments) {
        launch { loadAgencies(repository, force, agencies) }
    }
}

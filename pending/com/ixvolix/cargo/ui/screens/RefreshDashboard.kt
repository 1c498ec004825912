package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ContainerInfo
import com.ixvolix.cargo.core.DashboardStats
import com.ixvolix.cargo.core.Shipment
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun refreshDashboard(
    canViewContainers: Boolean,
    canViewShipments: Boolean,
    repository: AmbCargoRepository,
    stats: MutableState<DashboardStats?>,
    containers: MutableState<List<ContainerInfo>>,
    shipments: MutableState<List<Shipment>>
) {
    // Polls the dashboard data every 7 seconds, loading the sections in parallel.
    while (true) {
        // The delay comes first, so the first refresh runs 7 seconds after the call.
        delay(7000)
        // Each cycle waits for all launched loads, so a slow one stretches the interval past 7
        // seconds.
        coroutineScope {
            launch {
                val result = repository.dashboardStats(true)
                // A failed load keeps the previous value.
                if (result.isSuccess) stats.value = result.value
            }
            if (canViewContainers) launch {
                val result = repository.containers(true)
                if (result.isSuccess) containers.value = result.value ?: emptyList()
            }
            if (canViewShipments) launch {
                val result = repository.shipments(forceRefresh = false, silent = true)
                if (result.isSuccess) shipments.value = result.value ?: emptyList()
            }
        }
    }
}

/*
 * Fetches the container list and keeps the dashboard's selected container valid against it.
 * Success replaces the list, and failure leaves both states unchanged.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ContainerInfo

internal suspend fun loadContainers(
    repository: AmbCargoRepository,
    force: Boolean,
    containers: MutableState<List<ContainerInfo>>,
    selectedContainerId: MutableState<Int?>,
) {
    val result = repository.containers(forceRefresh = force)
    if (result.isSuccess) {
        // A null value is stored as an empty list. An empty list then makes any current selection
        // count as gone.
        containers.value = result.value ?: emptyList()
        // Re-pick the selection when nothing is selected or the selected container is gone
        val selected = selectedContainerId.value
        // For example, if container 5 is selected and the new list holds ids 3 and 4, the
        // selection is replaced by preferredDashboardContainerId's choice.
        if (selected == null || containers.value.none { it.id == selectedContainerId.value }) {
            selectedContainerId.value = preferredDashboardContainerId(containers.value)
        }
    }
}

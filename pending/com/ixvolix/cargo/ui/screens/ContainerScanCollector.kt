package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.ixvolix.cargo.core.ContainerWorkspace
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

private class ContainerScanCollector(
    private val canLoad: Boolean,
    private val canUnload: Boolean,
    private val nav: NavController,
    private val id: Int,
    private val workspace: MutableState<ContainerWorkspace?>,
    private val currentHandler: State<(String) -> Unit>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val status = workspace.value?.container?.status?.lowercase(Locale.ROOT)
        val currentEntry = nav.currentDestination
        // && binds tighter than ||, so each permission pairs only with its own statuses. A null
        // status, with no workspace loaded, matches neither set.
        if (canLoad && status in setOf("open", "full") ||
            canUnload && status in setOf("arrived", "unloaded")
        ) {
            // Scans reach the handler only while this container's own screen is the current
            // destination. The handler is read at emit time, so the latest one runs.
            if (currentEntry?.route == "container/{id}" && nav.currentBackStackEntry?.arguments?.getInt("id") == id) {
                currentHandler.value(value)
            }
        }
    }
}

package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.ixvolix.cargo.core.ContainerWorkspace
import com.ixvolix.cargo.scanner.HardwareBarcodeBridge

private suspend fun containerScanCapture(
    canLoad: Boolean,
    canUnload: Boolean,
    nav: NavController,
    id: Int,
    workspace: MutableState<ContainerWorkspace?>,
    currentHandler: State<(String) -> Unit>
) {
    HardwareBarcodeBridge.beginCapture()
    // The collect call only returns when the flow ends, so cancellation is the normal way out. The
    // finally block ends capture in either case.
    try {
        HardwareBarcodeBridge.scans.collect(
            ContainerScanCollector(canLoad, canUnload, nav, id, workspace, currentHandler)
        )
    } finally {
        HardwareBarcodeBridge.endCapture()
    }
}

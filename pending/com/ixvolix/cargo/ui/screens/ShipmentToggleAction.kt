package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import com.ixvolix.cargo.core.Shipment

private class ShipmentToggleAction(
    private val expanded: Boolean,
    private val ship: Shipment,
    private val expandedShipment: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // -1 means no shipment is expanded, so tapping the expanded one collapses it.
        expandedShipment.intValue = if (expanded) -1 else ship.id
    }
}

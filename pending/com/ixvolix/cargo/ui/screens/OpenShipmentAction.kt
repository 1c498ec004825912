package com.ixvolix.cargo.ui.screens

import androidx.navigation.NavController
import com.ixvolix.cargo.core.Shipment

private class OpenShipmentAction(
    private val nav: NavController,
    private val ship: Shipment,
) : () -> Unit {
    override fun invoke() {
        // Shipment id 42 navigates to route shipment/42.
        nav.navigate("shipment/${ship.id}")
    }
}

package com.ixvolix.cargo.ui.screens

import androidx.navigation.NavController
import com.ixvolix.cargo.core.Shipment

/**
 * Navigation callback bound to one shipment. The route uses its id.
 */
private class OpenShipmentAction(
    private val nav: NavController,
    private val shipment: Shipment,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("shipment/${shipment.id}")
    }
}
